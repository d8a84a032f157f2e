package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.MutableState

import app.zenmerex.android.sync.ClubSummary
import app.zenmerex.android.sync.ClubWorkoutItem

private suspend fun restoreWorkout(
    environment: ClubsEnvironment,
    summary: ClubSummary,
    item: ClubWorkoutItem,
    state: MutableState<ClubDetailState>,
    removed: MutableState<List<ClubWorkoutItem>>,
) {
    val back = environment.client.restoreClubWorkout(summary.id, item.id)
    (state.value as? ClubDetailState.Loaded)?.let { loaded ->
        state.value = loaded.copy(workouts = back.reinserting(loaded.workouts))
    }
    // Reached only if the restore did not throw.
    removed.value = removed.value.filterNot { it.id == item.id }
}
