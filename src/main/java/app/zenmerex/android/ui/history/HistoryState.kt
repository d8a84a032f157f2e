/*
 * Models the history screen's load state: Loading has no entries, Loaded holds them, and Failed
 * carries an error message with optional entries; only Loaded reports settled as true, so a
 * failure stays unsettled.
 */
package app.zenmerex.android.ui.history

sealed interface HistoryState {
    val entries: List<HistoryEntry>
    val errorMessage: String?
    val settled: Boolean

    data object Loading : HistoryState {
        override val entries = emptyList<HistoryEntry>()
        override val errorMessage = null
        override val settled = false
    }

    data class Loaded(override val entries: List<HistoryEntry>) : HistoryState {
        override val errorMessage = null
        override val settled = true
    }

    data class Failed(
        override val errorMessage: String,
        override val entries: List<HistoryEntry> = emptyList(),
    ) : HistoryState {
        override val settled = false
    }
}
