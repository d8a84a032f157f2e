package app.zenmerex.android.ui.library

import androidx.compose.runtime.MutableState

import app.zenmerex.android.sync.SharedWorkout
import app.zenmerex.android.sync.SyncError

import java.util.concurrent.CancellationException

/**
 * Load the shared workout for [target] into [outcome].
 * A non-workout or code-less target is a no-op. Each state the guest can land in (loading, loaded,
 * signed-out, failed) maps to a tidy outcome rather than an exception. Cancellation is rethrown.
 */
internal suspend fun loadSharedWorkout(
    target: SharedLinkTarget,
    fetch: suspend (String) -> SharedWorkout,
    outcome: MutableState<SharedWorkoutOutcome>,
) {
    val code = (target as? SharedLinkTarget.Workout)?.code ?: return
    outcome.value = SharedWorkoutOutcome.Loading
    val resolved = try {
        SharedWorkoutOutcome.Loaded(fetch(code))
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (problem: Throwable) {
        // Signing out gets its own outcome instead of an error message.
        if (problem is SyncError.NotSignedIn) SharedWorkoutOutcome.SignedOut
        else SharedWorkoutOutcome.Failed(SharedWorkoutMessage.of(problem))
    }
    // Set only once the fetch settles, so the outcome goes straight from Loading to its final
    // state.
    outcome.value = resolved
}
