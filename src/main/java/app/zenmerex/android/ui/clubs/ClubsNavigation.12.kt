package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import app.zenmerex.android.sync.ClubSummary
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.ui.shared.AppBackButton

// Members declared elsewhere in this file and used here:
//   BarMenu(label: String, content: @Composable (close: () -> Unit) -> Unit)
//   adminSeriesConfirmsDelete(state: MutableState<Boolean>): Boolean
//   setAdminSeriesConfirmsDelete(state: MutableState<Boolean>, value: Boolean)
//   adminSeriesEditingDetails(state: MutableState<Boolean>): Boolean
//   setAdminSeriesEditingDetails(state: MutableState<Boolean>, value: Boolean)
//   adminSeriesSaved(state: MutableState<SeriesSummary?>): SeriesSummary?
//   setAdminSeriesSaved(state: MutableState<SeriesSummary?>, summary: SeriesSummary)
//   adminSeriesRefreshKey(state: MutableState<Int>): Int
//   setAdminSeriesRefreshKey(state: MutableState<Int>, value: Int)
//   adminSeriesSelectErg(env: ClubsEnvironment, club: ClubSummary, onReplaceTop: (ClubRoute) -> Unit, route: ClubRoute.AdminSeries, erg: ErgType)
//   adminSeriesDone(onReplaceTop: (ClubRoute) -> Unit, route: ClubRoute.AdminSeries)
//   @Composable adminSeriesMenuAction(runner: AdminRunner, env: ClubsEnvironment, club: ClubSummary, route: ClubRoute.AdminSeries, onPop: () -> Unit, editingDetails: MutableState<Boolean>, confirmsDelete: MutableState<Boolean>, close: () -> Unit)
//   adminSeriesConfirmDelete(runner: AdminRunner, confirmsDelete: MutableState<Boolean>, env: ClubsEnvironment, club: ClubSummary, route: ClubRoute.AdminSeries, onPop: () -> Unit)
// SeriesPage, also declared elsewhere in this file, uses the seriesPage* helpers below.

/** Returns the workouts held in SeriesPage's state. */
private fun seriesPageWorkouts(workouts: androidx.compose.runtime.MutableState<List<ClubWorkoutItem>>): List<ClubWorkoutItem> =
    workouts.value

/** Sets the workouts held in SeriesPage's state. */
private fun seriesPageSetWorkouts(holder: androidx.compose.runtime.MutableState<List<ClubWorkoutItem>>, workouts: List<ClubWorkoutItem>) {
    holder.value = workouts
}

/** Sets SeriesPage's board state. */
private fun seriesPageSetState(holder: androidx.compose.runtime.MutableState<SeriesBoardState>, state: SeriesBoardState) {
    holder.value = state
}

private fun seriesPageOpenAdmin(
    close: () -> Unit,
    onPush: (ClubRoute) -> Unit,
    club: ClubSummary,
    series: SeriesSummary,
    route: ClubRoute.Series,
    workouts: MutableState<List<ClubWorkoutItem>>
) {
    // The menu is closed before the push, so it is not left open when this page comes back.
    close()
    onPush(ClubRoute.AdminSeries(club, series, seriesPageWorkouts(workouts), route.context))
}

private fun seriesPageOpenWorkout(
    onPush: (ClubRoute) -> Unit,
    club: ClubSummary,
    route: ClubRoute.Series,
    series: SeriesSummary,
    workouts: MutableState<List<ClubWorkoutItem>>,
    workout: ClubWorkoutItem
) {
    // The pushed list keeps only workouts for which entry returns non-null for route.series.id.
    // The list is read from state at push time.
    onPush(ClubRoute.Workout(
        club,
        workout,
        route.context,
        series,
        seriesPageWorkouts(workouts).filter { entry(it, route.series.id) != null }
    ))
}

// MARK: - Series admin

/**
 * AdminSeriesPage: series-admin destination with a manage menu, a delete confirmation, the
 * series admin page and the series details sheet.
 */
@Composable
internal fun AdminSeriesPage(
    route: ClubRoute.AdminSeries,
    env: ClubsEnvironment,
    onPop: () -> Unit,
    back: () -> Unit,
    onReplaceTop: (ClubRoute) -> Unit
) {
    val club = route.club
    val runner = rememberAdminRunner()
    val confirmDelete = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf(false) }
    // Keyed on the series id, so moving to a different series drops the summary saved from the
    // sheet, and the sheet never opens with another series' details.
    val saved = remember(route.series.id) { mutableStateOf<SeriesSummary?>(null) }
    val refreshKey = remember { mutableStateOf(0) }

    AppBackButton("", back) {
        BarMenu(label = "Manage this series") { action -> adminSeriesMenuAction(runner, env, club, route, onPop, editing, confirmDelete, action) }
    }

    // The alert stays up while the flag is true. Its cancel action clears the flag, and the delete
    // action receives the flag too.
    if (adminSeriesConfirmsDelete(confirmDelete)) {
        ClubAlert(
            "Delete ${route.series.name}?",
            "The series goes for good. Its workouts stay in the club.",
            "Delete",
            { setAdminSeriesConfirmsDelete(confirmDelete, false) },
            { adminSeriesConfirmDelete(runner, confirmDelete, env, club, route, onPop) },
            true
        )
    }

    // A colour in route.context overrides the club's brand colour.
    ClubSeriesAdminPage(
        clubId = club.id,
        clubName = club.name,
        series = route.series,
        workouts = route.workouts,
        brandColour = route.context.colour ?: club.brandColour,
        client = env.client,
        runner = runner,
        timeZone = route.context.timeZone,
        refreshKey = adminSeriesRefreshKey(refreshKey),
        onSelectErg = { erg -> adminSeriesSelectErg(env, club, onReplaceTop, route, erg) },
        created = route.created,
        onDone = { adminSeriesDone(onReplaceTop, route) },
        templates = env.myTemplates
    )

    if (adminSeriesEditingDetails(editing)) {
        // The sheet starts from the last summary saved on this page and falls back to
        // route.series, so reopening it shows earlier edits.
        SeriesDetailsSheet(
            club.id,
            adminSeriesSaved(saved) ?: route.series,
            env.client,
            { setAdminSeriesEditingDetails(editing, false) },
            { updated ->
                setAdminSeriesSaved(saved, updated)
                // route.series does not change when the details are saved, so this counter is what
                // tells ClubSeriesAdminPage to reload. Each save bumps it, for example 0 to 1.
                setAdminSeriesRefreshKey(refreshKey, adminSeriesRefreshKey(refreshKey) + 1)
            }
        )
    }
}
