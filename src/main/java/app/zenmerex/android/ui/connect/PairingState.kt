package app.zenmerex.android.ui.connect

import app.zenmerex.android.ble.DiscoveredHRM
import app.zenmerex.android.ble.DiscoveredPM5
import app.zenmerex.android.ble.HRMState
import app.zenmerex.android.ble.PM5ConnectionState

/**
 * Everything the pairing area needs to show, gathered from the BLE adapters.
 */
data class PairingState(
    val locationOff: Boolean = false,
    val ergs: List<DiscoveredPM5> = emptyList(),
    val hrms: List<DiscoveredHRM> = emptyList(),
    val ergState: PM5ConnectionState = PM5ConnectionState.Scanning,
    val hrmState: HRMState = HRMState.Scanning,
    val known: Set<String> = emptySet(),
    val connectedErgId: String? = null,
    val connectedHrmId: String? = null,
)
