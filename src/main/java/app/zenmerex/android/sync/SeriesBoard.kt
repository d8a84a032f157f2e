/*
 * Serializable pairing of one SeriesSummary with its BoardRow list, which defaults to empty.
 */
package app.zenmerex.android.sync

import kotlinx.serialization.Serializable

@Serializable
data class SeriesBoard(
    val series: SeriesSummary,
    val rows: List<BoardRow> = emptyList(),
)
