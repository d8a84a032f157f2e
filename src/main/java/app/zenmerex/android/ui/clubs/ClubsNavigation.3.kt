package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import app.zenmerex.android.sync.ClubActivity
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.ui.shared.AppBackButton
import java.util.UUID

// Screen for one club: loads its detail, workouts, series and activity, and shows the
// manage menu, the workout and series actions and the leave prompt.
@Composable
private fun DetailPage(route: ClubRoute.Detail, env: ClubsEnvironment, onPush: (ClubRoute) -> Unit, onLeft: () -> Unit, back: () -> Unit) {
    val club = route.club
    var state by remember(club.id) { mutableStateOf<ClubDetailState>(ClubDetailState.Loading) }
    // Bumping this reruns the load effect for the same club.
    var reloads by remember { mutableStateOf(0) }
    var activity by remember(club.id) { mutableStateOf<ClubActivity?>(null) }
    var confirmsLeave by remember { mutableStateOf(false) }
    var removed by remember(club.id) { mutableStateOf<List<ClubWorkoutItem>>(emptyList()) }
    val runner = rememberAdminRunner()
    val (ownResults, loadOwn) = rememberOwnResults(club.id, env.client)
    val context = LocalContext.current

    LaunchedEffect(club.id, reloads) {
        val detail = runCatching { env.client.fetchClubDetail(club.id) }
        // A failed list fetch keeps the lists that were already shown.
        val workouts = runCatching { env.client.fetchClubWorkouts(club.id) }
            .getOrElse { state.workouts }
        val series = runCatching { env.client.fetchClubSeries(club.id) }
            .getOrElse { state.series }
        // If the detail fetch fails, the club's zone from the route is recorded instead.
        ClubZones.record(detail.getOrNull()?.timeZone ?: club.timeZone, club.id)
        // A failed detail still carries the workout and series lists, so they stay on screen.
        state = if (detail.isSuccess) ClubDetailState.Loaded(detail.getOrThrow(), workouts, series)
        else ClubDetailState.Failed(workouts, series)
        // Activity is fetched after the state is set, so the lists show without waiting for it; a
        // failure clears it to null.
        activity = runCatching { env.client.fetchClubActivity(club.id) }.getOrNull()
    }

    val detail = state.detail
    // Until the detail arrives, admin rights come from the route's role string; once loaded, the
    // detail's flag replaces it.
    val isAdmin = if (detail != null) detail.isAdmin else club.role == "admin"
    // Owner-only actions stay hidden until the detail has loaded.
    val isOwner = detail?.isOwner ?: false
    val render = ClubContext(
        isAdmin = isAdmin,
        timeZone = detail?.timeZone,
        ergType = detail?.ergType ?: club.ergType,
        memberCount = if (detail != null) detail.memberCount else club.memberCount,
        name = detail?.name ?: club.name,
        brandColour = detail?.brandColour ?: club.brandColour,
        hasDetail = detail != null,
    )

    AppBackButton("", back) {
        BarMenu(label = "Manage this club") { close ->
            manageMenu(isAdmin, onPush, club, render, detail, isOwner, runner, context, { confirmsLeave = true }, close)
        }
    }

    ClubDetailView(
        club = club,
        state = state,
        actions = object : ClubDetailActions {
            override fun openWorkout(workout: ClubWorkoutItem, seriesId: UUID?) {
                val found = state.series.firstOrNull { it.id == seriesId }
                // Siblings are the workouts with an entry in the same series; a workout outside a
                // series gets none.
                val siblings = if (seriesId == null) emptyList()
                    else state.workouts.filter { it.entry(seriesId) != null }
                onPush(ClubRoute.Workout(club, workout, render, found, siblings))
            }

            override fun openSeries(series: SeriesSummary) =
                onPush(ClubRoute.Series(club, series, render, state.workouts.filter { it.entry(series.id) != null }))
            override fun openMembers() = onPush(ClubRoute.Members(club, state.detail, state.settled))
            override fun openActivity() = onPush(ClubRoute.Activity(club, render))
            override fun removeWorkout(workout: ClubWorkoutItem) =
                runner.run(removeWorkoutAction(env, club, workout, { removed = it }), { reloads++ })

            override fun restoreWorkout(workout: ClubWorkoutItem) =
                runner.run(restoreWorkoutAction(env, club, workout, { state }, { removed = it }), { reloads++ })

            override fun loadOwnResult(workoutId: UUID) = loadOwn(workoutId)
            override val busy: Boolean get() = runner.busy
        },
        pb5kSeconds = env.pb5kSeconds(env.currentErg()),
        ownResults = ownResults,
        activity = activity,
        removedWorkouts = if (isAdmin) removed else emptyList(),
    )

    if (confirmsLeave) {
        val who = render.name ?: club.name
        ClubAlert(
            "Leave $who?",
            "Your results stay on its boards.",
            "Leave",
            { confirmsLeave = false },
            {
                // The prompt closes before the leave request starts.
                confirmsLeave = false
                runner.run({ env.client.leaveClub(club.id); null }, { onLeft() })
            },
            true,
        )
    }
    AdminRunnerChrome(runner, title = club.name)
}
