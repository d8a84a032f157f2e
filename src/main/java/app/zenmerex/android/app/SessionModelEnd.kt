package app.zenmerex.android.app

import app.zenmerex.android.ble.PM5Log
import app.zenmerex.android.ble.PM5ProgramLoader
import kotlinx.coroutines.Job

/**
 * Waits for the in-flight program (if any) and then exits to the main screen.
 * Best-effort: a failure of the exit is only logged.
 */
internal suspend fun exitAfterJob(inFlight: Job?, loader: PM5ProgramLoader) {
    // Exits only after the in-flight program has finished, so the two commands never overlap.
    inFlight?.join()
    try {
        loader.exitWorkoutScreen()
    } catch (throwable: Throwable) {
        PM5Log.add("[SessionModel] exit to the main screen failed: $throwable")
    }
}
