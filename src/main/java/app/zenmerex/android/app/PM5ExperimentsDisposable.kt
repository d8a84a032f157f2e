/*
 * On leaving composition, the effect's cleanup calls onGone on its model.
 */
package app.zenmerex.android.app

import androidx.compose.runtime.DisposableEffectResult

class PM5ExperimentsDisposable(private val model: PM5ExperimentsModel) : DisposableEffectResult {
    override fun dispose() {
        model.onGone()
    }
}
