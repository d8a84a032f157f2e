package app.zenmerex.android.ui.library

/** A titled group of rows the list body shows. */
data class WorkoutListSection(val name: String, val items: List<WorkoutListRow>)
