/*
 * When the effect leaves composition, cleanup calls onGone on the model.
 */
package app.zenmerex.android.app

import androidx.compose.runtime.DisposableEffectResult

class PM5TestWalkDisposable(private val model: PM5TestWalkModel) : DisposableEffectResult {
    override fun dispose() {
        model.onGone()
    }
}
