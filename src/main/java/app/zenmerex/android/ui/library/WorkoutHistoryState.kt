/*
 * Sealed set of history states: loading, sign-in needed, failure with a message, or the loaded
 * list of workout attempts.
 */
package app.zenmerex.android.ui.library

import app.zenmerex.android.sync.WorkoutAttempt

sealed interface WorkoutHistoryState {
    data object Loading : WorkoutHistoryState
    data object NeedsSignIn : WorkoutHistoryState
    data class Failed(val message: String) : WorkoutHistoryState
    data class Loaded(val attempts: List<WorkoutAttempt>) : WorkoutHistoryState
}
