package app.zenmerex.android.ui.shared

/** History state shown on a workout row. */
sealed interface WorkoutRowHistory {
    data object NotLoaded : WorkoutRowHistory

    data object Unreachable : WorkoutRowHistory

    /**
     * Holds the attempt count as given; zero or negative values aren't rejected here.
     */
    data class Loaded(
        val attempts: Int,
    ) : WorkoutRowHistory
}
