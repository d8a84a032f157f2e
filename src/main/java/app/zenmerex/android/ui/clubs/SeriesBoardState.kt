/*
 * Models the series board as one of three states: Loading, Loaded with its rows and an optional
 * series summary, or Failed. Loading and Failed both carry an empty row list, so callers can read
 * rows without checking the state.
 */
package app.zenmerex.android.ui.clubs

import app.zenmerex.android.sync.BoardRow
import app.zenmerex.android.sync.SeriesSummary

sealed interface SeriesBoardState {
    val rows: List<BoardRow>
    /**
     * Defaults to null; of the three states, only Loaded overrides it.
     */
    val series: SeriesSummary? get() = null
    /** False only while the board is still loading. */
    val settled: Boolean

    data object Loading : SeriesBoardState {
        override val settled = false
        override val rows: List<BoardRow> = emptyList()
    }
    data class Loaded(override val rows: List<BoardRow>, override val series: SeriesSummary? = null) : SeriesBoardState {
        override val settled = true
    }
    data object Failed : SeriesBoardState {
        override val settled = true
        override val rows: List<BoardRow> = emptyList()
    }
}
