package app.zenmerex.android.ble

/** Heart Rate Monitors discovered during scans. */
data class DiscoveredHRM(
    val id: String,
    val name: String,
    val rssi: Int,
)
