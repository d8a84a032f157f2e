/*
 * Holds a serializable payload that pairs import history entries with an optional list of integer
 * logbook ids, serialized under logbook_ids.
 */
package app.zenmerex.android.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ImportHistoryBody(
    val entries: List<ImportHistoryEntry> = emptyList(),
    @SerialName("logbook_ids") val logbookIds: List<Int>? = null,
)
