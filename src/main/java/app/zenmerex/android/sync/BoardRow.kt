package app.zenmerex.android.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One aggregate leaderboard line: name, progress and display flags.
 */
@Serializable
data class BoardRow(
    val rank: Int,
    val name: String,
    val completed: Int = 0,
    val total: Int = 0,
    val percent: Int = 0,
    @SerialName("is_me") val isMe: Boolean = false,
    val note: String? = null,
    // Completed-opened metric, shown only when opened > 0.
    @SerialName("completed_opened") val completedOpened: Int = 0,
    val opened: Int = 0,
) {
    /** Value actually shown: completed-opened when present, else raw completed. */
    val shownDone: Int get() = if (opened > 0) completedOpened else completed
    /** Denominator actually shown: opened count when present, else total. */
    val shownOf: Int get() = if (opened > 0) opened else total
}
