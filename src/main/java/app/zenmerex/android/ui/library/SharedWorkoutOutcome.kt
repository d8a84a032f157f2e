package app.zenmerex.android.ui.library

import app.zenmerex.android.sync.SharedWorkout

/**
 * The result of loading a shared workout — or why it couldn't be.
 */
sealed interface SharedWorkoutOutcome {
    /** The fetch is in flight. */
    data object Loading : SharedWorkoutOutcome

    /** The shared workout was fetched. */
    data class Loaded(val shared: SharedWorkout) : SharedWorkoutOutcome

    /** The fetch needs a signed-in user. */
    data object SignedOut : SharedWorkoutOutcome

    /** Something else went wrong — show a reassuring message, never raw text. */
    data class Failed(val message: String) : SharedWorkoutOutcome
}
