/*
 * Compose calls dispose when the effect leaves composition or restarts, which closes the scope.
 */
package app.zenmerex.android.app

import androidx.compose.runtime.DisposableEffectResult

/** [DisposableEffectResult] releasing the composition-lifetime [RealmScope]. */
class RealmScopeDisposer(private val scope: RealmScope) : DisposableEffectResult {
    override fun dispose() = scope.close()
}
