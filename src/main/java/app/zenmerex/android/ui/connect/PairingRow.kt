package app.zenmerex.android.ui.connect

import app.zenmerex.android.persistence.DeviceKind

/**
 * One device the reader can choose on the pairing screen.
 */
data class PairingRow(
    val id: String,
    val kind: DeviceKind,
    val name: String,
    val rssi: Int,
    val isConnected: Boolean,
    val isKnown: Boolean,
    val liveFact: String?,
) {
    /** The part of this row the choice is made from — see [PairingChoice.Candidate]. */
    val candidate: PairingChoice.Candidate get() = PairingChoice.Candidate(id, isKnown)
}
