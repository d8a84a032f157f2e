/*
 * Puts back the connection's earlier onDisconnected handler when the Compose effect that replaced
 * it is disposed.
 */
package app.zenmerex.android.app

import androidx.compose.runtime.DisposableEffectResult

import app.zenmerex.android.ui.connect.DeviceRadios

// Restores whatever onDisconnected was before this scope.
internal class RadiosDisposable(
    private val radios: DeviceRadios,
    private val previousDown: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() { radios.connection.onDisconnected = previousDown }
}
