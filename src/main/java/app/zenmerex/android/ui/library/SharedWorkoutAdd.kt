package app.zenmerex.android.ui.library

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

/**
 * Save a shared workout into your own library by asking [onAdd] for [code]. On success flip
 * [added]; on failure surface a reassuring message. [adding] is cleared in the finally path so the
 * button re-enables. Cancellation is rethrown.
 */
internal suspend fun addSharedWorkout(
    onAdd: suspend (String) -> Unit,
    code: String,
    added: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    adding: MutableState<Boolean?>,
) {
    try {
        onAdd(code)
        // Reached only when onAdd returns normally, so a failed add never marks the workout added.
        added.value = true
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (problem: Throwable) {
        errorMessage.value = SharedWorkoutMessage.of(problem)
    } finally {
        // The finally block also runs on cancellation, so the button re-enables even then.
        adding.value = false
    }
}
