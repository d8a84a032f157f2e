package app.zenmerex.android.ui.connect

/**
 * Why a scan cannot start, and what to do about it.
 */
data class BlockedScan(
    val headline: String,
    val explanation: String,
    val action: String,
)
