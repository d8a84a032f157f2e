package app.zenmerex.android.ui.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * Removes [observer] from [lifecycle] when the ConnectionGuideView
 * [androidx.compose.runtime.DisposableEffect] is disposed.
 */
class LifecycleObserverDisposer(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change; otherwise the observer outlives
     * it.
     */
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
