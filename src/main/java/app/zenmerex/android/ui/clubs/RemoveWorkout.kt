package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.MutableState

import app.zenmerex.android.sync.ClubSummary
import app.zenmerex.android.sync.ClubWorkoutItem

private suspend fun removeWorkout(
    environment: ClubsEnvironment,
    summary: ClubSummary,
    item: ClubWorkoutItem,
    removed: MutableState<List<ClubWorkoutItem>>,
) {
    // This runs first, so if the server call throws, removed is left unchanged.
    environment.client.deleteClubWorkout(summary.id, item.id)
    // Keep a single entry per workout id, with the removed one last.
    removed.value = removed.value.filterNot { it.id == item.id } + item
}
