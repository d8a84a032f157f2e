package app.zenmerex.android.ui.connect

import app.zenmerex.android.ble.DiscoveredHRM
import app.zenmerex.android.ble.DiscoveredPM5
import app.zenmerex.android.persistence.DeviceKind

/**
 * Everything the pairing area can do to the adapters; every action defaults to doing nothing.
 */
interface PairingActions {
    /**
     * Every body is empty, so an implementation overrides only what it handles, and any action it
     * leaves alone is silently ignored.
     */
    fun startScanning() {}
    fun stopScanning() {}
    fun connectErg(device: DiscoveredPM5) {}
    fun connectHRM(device: DiscoveredHRM) {}
    fun forgetErg() {}
    fun forgetHRM() {}
    /** Remember this device as known. */
    fun remember(id: String, name: String, kind: DeviceKind) {}
    /** Hide the screen. */
    fun dismiss() {}

    /** Recover the access needed to scan. */
    fun fixAccess() {}
}
