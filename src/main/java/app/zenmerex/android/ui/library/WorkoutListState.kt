package app.zenmerex.android.ui.library

/**
 * What the library list is showing, as one sum type:
 * `NotLooked` is the pre-first-look placeholder; `Loaded` carries this look's rows; `Failed`
 * keeps the caller's last rows alongside the error message.
 */
sealed interface WorkoutListState {
    /**
     * Only NotLooked keeps this empty default; the other states supply their own rows.
     */
    val rows: List<WorkoutListRow> get() = emptyList()
    data object NotLooked : WorkoutListState
    data class Loaded(override val rows: List<WorkoutListRow>) : WorkoutListState
    data class Failed(override val rows: List<WorkoutListRow>, val message: String) : WorkoutListState

    /**
     * A failed look also counts as looked.
     */
    val hasLooked: Boolean get() = this !is NotLooked
    val error: String? get() = (this as? Failed)?.message
}
