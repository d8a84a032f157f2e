/*
 * Pairs a board row with its efforts; a missing efforts list decodes as empty.
 */
package app.zenmerex.android.sync

import kotlinx.serialization.Serializable

@Serializable
data class RecordDetail(
    val record: RecordBoardRow,
    val efforts: List<RecordEffort> = emptyList(),
)
