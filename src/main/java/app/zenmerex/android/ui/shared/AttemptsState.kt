package app.zenmerex.android.ui.shared

import app.zenmerex.android.sync.WorkoutAttempt

/** States of loading the workout attempts. */
sealed interface AttemptsState {
    /** Attempts are loading. */
    data object Loading : AttemptsState

    /** Loaded successfully. */
    data class Loaded(val attempts: List<WorkoutAttempt>) : AttemptsState

    /** Loading the attempts failed. */
    data object Failed : AttemptsState
}
