package app.zenmerex.android.ui.live

/** Drop-workout confirmation copy; the plan leaves, the finished laps stay. */
object DropWorkoutConfirmation {
    const val TITLE = "Drop workout?"
    /**
     * The workout plan is dropped, while the laps already finished stay in the history.
     */
    const val MESSAGE = "Session continues in free mode. Past laps stay in the history."
    const val ACTION = "Drop workout"
}
