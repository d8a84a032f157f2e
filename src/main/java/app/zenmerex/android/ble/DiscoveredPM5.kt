package app.zenmerex.android.ble

/**
 * A Concept2 PM5 discovered during a scan.
 */
data class DiscoveredPM5(
    val id: String,
    val name: String,
    val rssi: Int,
    val lastSeenAtMillis: Long,
)
