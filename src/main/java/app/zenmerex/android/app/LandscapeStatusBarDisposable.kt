/*
 * Effect cleanup that does nothing when the effect leaves composition.
 */
package app.zenmerex.android.app

import androidx.compose.runtime.DisposableEffectResult

class LandscapeStatusBarDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
