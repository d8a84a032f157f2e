package app.zenmerex.android.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Whether a logbook account is connected.
 */
@Serializable
data class LogbookState(
    @SerialName("logbook_connected") val logbookConnected: Boolean = false,
)
