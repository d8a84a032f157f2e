package app.zenmerex.android.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Report returned by a history import.
 *
 * Every field has a default, so a response that omits some of them still
 * decodes, with the missing counts as zeros and the optional ones as null.
 */
@Serializable
data class ImportHistoryReport(
    val matched: Int = 0,
    val duplicates: Int = 0,
    val unmatched: Int = 0,
    @SerialName("unmatched_dates") val unmatchedDates: List<String> = emptyList(),
    val replaced: Int? = null,
    @SerialName("refused_rowed") val refusedRowed: Int? = null,
    @SerialName("already_in_history") val alreadyInHistory: Int? = null,
)
