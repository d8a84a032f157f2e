package app.zenmerex.android.ui.live

/**
 * A single device status row: a value, a state chip and whether it is live.
 */
data class DeviceLine(
    val value: String,
    val chip: String,
    val live: Boolean = false,
)
