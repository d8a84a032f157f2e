package app.zenmerex.android.ui.library

/** One adapter entry: a run of rows under an optional heading, or one open
 *  row shown with its plan. */
sealed interface WorkoutListChunk {
    /**
     * A null band means no heading; items is empty when the chunk only carries a heading.
     */
    data class Rows(val band: String?, val items: List<WorkoutListRow>) : WorkoutListChunk

    data class Plan(val item: WorkoutListRow) : WorkoutListChunk
}
