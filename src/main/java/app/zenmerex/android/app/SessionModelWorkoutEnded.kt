package app.zenmerex.android.app

import kotlinx.coroutines.delay

/** Runs [check] 1.5 seconds after the PM5 reported the end of a workout. */
internal suspend fun checkAfterWorkoutEnded(check: () -> Unit) {
    // The delay suspends, so cancelling the calling job means check never runs.
    delay(1500L)
    check()
}
