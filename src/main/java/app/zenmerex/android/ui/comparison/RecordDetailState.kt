package app.zenmerex.android.ui.comparison

import app.zenmerex.android.sync.RecordDetail

/** Load state of a record's detail. */
sealed interface RecordDetailState {
    /** The load is in flight. */
    data object Loading : RecordDetailState

    /** The detail has been loaded. */
    data class Loaded(val detail: RecordDetail) : RecordDetailState

    /** The detail could not be loaded. */
    data class Failed(val message: String) : RecordDetailState
}
