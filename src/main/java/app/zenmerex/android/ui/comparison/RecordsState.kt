/*
 * Holds the records board as one of three states: still loading, loaded rows, or a failure
 * message.
 */
package app.zenmerex.android.ui.comparison

import app.zenmerex.android.sync.RecordBoardRow

/** The personal-records board's load state. */
sealed interface RecordsState {
    data object Loading : RecordsState
    data class Loaded(val rows: List<RecordBoardRow>) : RecordsState
    data class Failed(val message: String) : RecordsState
}
