package app.zenmerex.android.ui.connect

import app.zenmerex.android.ble.HRMConnection
import app.zenmerex.android.ble.PM5Connection
import app.zenmerex.android.ble.PM5DataStream
import app.zenmerex.android.ble.PM5Programmer
import app.zenmerex.android.persistence.DeviceKind
import app.zenmerex.android.persistence.KnownDevices

/**
 * The radio connections, the data stream and the programmer, gathered together with the
 * store of remembered devices.
 */
class DeviceRadios(
    val connection: PM5Connection,
    val hrm: HRMConnection,
    val stream: PM5DataStream,
    val programmer: PM5Programmer,
    private val known: KnownDevices,
) {
    /** Remember this device as known. */
    fun remember(id: String, name: String, kind: DeviceKind) {
        // The store is private, so this and knownIds are the only ways callers reach it; both
        // simply pass through to KnownDevices.
        known.remember(id, name, kind)
    }

    /** Every remembered device id. */
    fun knownIds(): Set<String> = known.ids()
}
