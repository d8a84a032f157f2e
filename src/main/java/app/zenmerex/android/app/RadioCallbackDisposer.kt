/*
 * Compose calls dispose when the owning effect leaves composition or restarts; the saved handlers
 * then overwrite whatever the shared connection currently holds.
 */
package app.zenmerex.android.app

import androidx.compose.runtime.DisposableEffectResult
import app.zenmerex.android.ui.connect.DeviceRadios

/** [DisposableEffectResult] restoring the radio connection's previous control-ready and
 *  ready-for-subscription callbacks. */
class RadioCallbackDisposer(
    private val radios: DeviceRadios,
    private val previous: (Any?) -> Unit,
    private val previousReady: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        // Both fields are reassigned unconditionally, whichever code set the current handlers.
        radios.connection.onControlReady = previous
        radios.connection.onReadyForSubscription = previousReady
    }
}
