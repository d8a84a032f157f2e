package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.MutableState
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.ReleaseMode
import app.zenmerex.android.sync.SeriesSummary
import java.util.UUID

// Read and write helpers for the state cells that back the page's delegated properties:
// the fresh summary, the fresh workouts, the switching mode, the adding flag,
// the editing id, the workout being removed, and the refresh counter.

private fun readFresh(freshState: MutableState<SeriesSummary?>): SeriesSummary? = freshState.value

/**
 * Assigning the value notifies Compose, so any composable that read this cell recomposes. A null
 * value is stored like any other.
 */
private fun writeFresh(freshState: MutableState<SeriesSummary?>, value: SeriesSummary?) {
    freshState.value = value
}

/**
 * Reading the value during composition subscribes the caller to later writes of this cell.
 */
private fun readFreshWorkouts(freshWorkoutsState: MutableState<List<ClubWorkoutItem>>): List<ClubWorkoutItem> =
    freshWorkoutsState.value

private fun writeFreshWorkouts(freshWorkoutsState: MutableState<List<ClubWorkoutItem>>, value: List<ClubWorkoutItem>) {
    freshWorkoutsState.value = value
}

private fun readSwitching(switchingState: MutableState<ReleaseMode?>): ReleaseMode? = switchingState.value

private fun writeSwitching(switchingState: MutableState<ReleaseMode?>, value: ReleaseMode?) {
    switchingState.value = value
}

private fun readAdding(addingState: MutableState<Boolean>): Boolean = addingState.value

private fun writeAdding(addingState: MutableState<Boolean>, value: Boolean) {
    addingState.value = value
}

private fun readEditing(editingState: MutableState<UUID?>): UUID? = editingState.value

private fun writeEditing(editingState: MutableState<UUID?>, value: UUID?) {
    editingState.value = value
}

private fun readRemoving(removingState: MutableState<ClubWorkoutItem?>): ClubWorkoutItem? = removingState.value

private fun writeRemoving(removingState: MutableState<ClubWorkoutItem?>, value: ClubWorkoutItem?) {
    removingState.value = value
}

/**
 * These two are internal, not private like the other helpers, so code elsewhere in the module can
 * read and update the refresh counter.
 */
internal fun readRefreshes(refreshesState: MutableState<Int>): Int = refreshesState.value

internal fun writeRefreshes(refreshesState: MutableState<Int>, value: Int) {
    refreshesState.value = value
}
