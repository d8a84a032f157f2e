package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.sync.ClubSummary
import app.zenmerex.android.sync.ClubWorkoutItem

// Admin series helpers: the admin series menu items and the click actions of the admin series page.

// Items of the admin series bar menu; close dismisses the menu before each action.
@Composable
private fun AdminSeriesMenu(runner: AdminRunner, env: ClubsEnvironment, club: ClubSummary, route: ClubRoute.AdminSeries, onPop: () -> Unit, editingDetails: MutableState<Boolean>, confirmsDelete: MutableState<Boolean>, close: () -> Unit) {
    ClubMenuItem(label = "Name and description", enabled = !runner.busy) {
        close()
        editingDetails.value = true
    }
    ClubMenuItem(label = "Archive series", enabled = !runner.busy) {
        close()
        // The page is left only on success; on failure it stays open.
        runner.run(
            { env.adminSeriesApi.archiveClubSeries(club.id, route.series.id) },
            onSuccess = { onPop() },
        )
    }
    // A series that cannot be deleted still shows the item, disabled and not styled destructive,
    // with a label pointing to archiving instead.
    ClubMenuItem(
        label = if (route.series.canDelete) "Delete series" else "Delete series — Has results — archive instead",
        destructive = route.series.canDelete,
        enabled = route.series.canDelete && !runner.busy,
    ) {
        close()
        confirmsDelete.value = true
    }
}

// Confirmed deletion: hides the confirmation, then deletes the series and leaves the page.
private fun confirmDelete(runner: AdminRunner, confirmsDelete: MutableState<Boolean>, env: ClubsEnvironment, club: ClubSummary, route: ClubRoute.AdminSeries, onPop: () -> Unit) {
    // The confirmation is cleared before the request starts, so it stays hidden whether the delete
    // succeeds or fails.
    confirmsDelete.value = false
    runner.run(
        { env.adminSeriesApi.deleteClubSeries(club.id, route.series.id) },
        onSuccess = { onPop() },
    )
}

/**
 * Swaps the top route for a copy that carries the workout instead of pushing a page; passing null
 * clears it.
 */
private fun replaceWorkout(onReplaceTop: (ClubRoute) -> Unit, route: ClubRoute.AdminSeries, workout: ClubWorkoutItem?) {
    onReplaceTop(route.copy(workout = workout))
}

private fun createSeriesWorkout(env: ClubsEnvironment, onReplaceTop: (ClubRoute) -> Unit, club: ClubSummary, route: ClubRoute.AdminSeries, ergType: ErgType) = env.onCreateClubWorkout(club, ergType) { workout ->
    replaceWorkout(onReplaceTop, route, workout)
}

private fun clearWorkout(onReplaceTop: (ClubRoute) -> Unit, route: ClubRoute.AdminSeries) = replaceWorkout(onReplaceTop, route, null)
