package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalClipboardManager
import app.zenmerex.android.sync.SyncError
import app.zenmerex.android.sync.isNotFound
import app.zenmerex.android.ui.live.LiveEventLinks
import app.zenmerex.android.ui.shared.AppBackButton
import app.zenmerex.android.ui.shared.AttemptsState
import app.zenmerex.android.ui.shared.MenuDivider

// The workout page: keeps the workout's leaderboard, attempts, series,
// siblings, live links and admin state, starts their loading effects, and lays
// out the page with its back bar, menu and workout view.
@Composable
private fun WorkoutPage(route: ClubRoute.Workout, env: ClubsEnvironment, onPush: (ClubRoute) -> Unit, back: () -> Unit, onReplaceTop: (ClubRoute) -> Unit) {
    // Keyed by the workout id, so opening a different workout resets these states to Loading or to
    // the new route's values; the same workout keeps them across recompositions.
    val board = remember(route.workout.id) { mutableStateOf<LeaderboardState>(LeaderboardState.Loading) }
    val attempts = remember(route.workout.id) { mutableStateOf<AttemptsState>(AttemptsState.Loading) }
    val series = remember(route.workout.id) { mutableStateOf(route.series) }
    val siblings = remember(route.workout.id) { mutableStateOf(route.seriesWorkouts) }
    val (ownResults, loadOwn) = rememberOwnResults(route.club.id, env.client)
    val liveLinks = remember(route.workout.id) { mutableStateOf<LiveEventLinks?>(null) }
    // Keyed by the club id, so the fetched admin flag survives moving between workouts of the same
    // club.
    val fetchedIsAdmin = remember(route.club.id) { mutableStateOf(false) }
    // Admin access comes from the route when its role is known; otherwise
    // from a club-detail fetch.
    val isAdmin = route.context.isAdmin ||
        (!route.context.roleKnown && fetchedIsAdmin.value)
    val linkState = remember(route.workout.id) { mutableStateOf(LinkState.Idle) }
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    // Single-workout editor, hosted on this page.
    val runner = rememberAdminRunner()
    val editor = rememberClubWorkoutEditor(route.club.id, route.workout.id, env.client, runner) { updated ->
        editSaved(onReplaceTop, route, updated)
    }
    ClubWorkoutEditorTakes(editor, route.edited) { editCancelled(onReplaceTop, route) }

    LaunchedEffect(route.club.id) {
        // When the route already knows the role, no fetch runs and isAdmin comes from the route
        // context alone.
        if (route.context.roleKnown) return@LaunchedEffect
        val detail = runCatching { env.client.fetchClubDetail(route.club.id) }
            .getOrNull()
        // A failed fetch or missing detail counts as not admin, which hides the admin menu items.
        fetchedIsAdmin.value = detail?.isAdmin ?: false
    }
    // Live links are not fetched for Grand Prix workouts.
    LaunchedEffect(route.workout.id) {
        if (route.workout.isGrandPrix) return@LaunchedEffect
        // A failed fetch passes null to LiveEventLinks.of.
        val open = runCatching { env.client.fetchLiveOpen(route.workout.id) }.getOrNull()
        liveLinks.value = LiveEventLinks.of(open)
    }
    LaunchedEffect(route.workout.id) {
        // Grand Prix boards are hidden without a fetch.
        board.value = when {
            route.workout.isGrandPrix -> LeaderboardState.Hidden
            else -> {
                val r = runCatching { env.client.fetchClubLeaderboard(route.club.id, route.workout.id) }
                // A not-found SyncError hides the board, as a Grand Prix workout does; any other
                // failure shows it as Failed.
                r.fold(
                    onSuccess = { LeaderboardState.Loaded(it) },
                    onFailure = { e ->
                        if (e is SyncError && e.isNotFound()) LeaderboardState.Hidden else LeaderboardState.Failed()
                    },
                )
            }
        }
        // This runs in the same coroutine as the board fetch, so attempts load only after the
        // leaderboard resolves.
        val history = runCatching { env.client.fetchClubWorkoutHistory(route.club.id, route.workout.id) }
            .getOrNull()
        // A failed fetch and a history without attempts both end as Failed.
        attempts.value = history?.attempts?.let { AttemptsState.Loaded(it) } ?: AttemptsState.Failed
    }
    // The series comes from the route; when it is absent, it is matched by
    // the workout's seriesId from a club-series fetch.
    LaunchedEffect(route.workout.id) {
        // Without a series id this returns early, so the siblings fetch below is skipped too and
        // the route's list stays as it is.
        val sid = route.series?.id ?: route.workout.seriesId ?: return@LaunchedEffect
        if (series.value == null) {
            val all = runCatching { env.client.fetchClubSeries(route.club.id) }
                .getOrNull()
            // If no series matches the id, or the fetch fails, the series stays null.
            series.value = all?.firstOrNull { it.id == sid }
        }
        // Load the club's workouts when the route carries none.
        if (siblings.value.isEmpty()) {
            // A failed fetch leaves the list empty; it is tried again only when the workout id
            // changes.
            siblings.value = (runCatching { env.client.fetchClubWorkouts(route.club.id) }
                .getOrNull() ?: emptyList())
        }
    }
    AppBackButton(title = "", onBack = back) {
        BarMenu(title = "More") { close ->
            ClubMenuItem(linkState.value.label, enabled = linkState.value != LinkState.Copying) {
                copyLink(scope, linkState, clipboard, env, route.workout)
            }
            if (isAdmin) {
                MenuDivider()
                ClubMenuItem("Workout settings") {
                    openSettings(close, onPush, route.club, route.workout, route)
                }
                // Grand Prix workouts can't be edited here.
                if (!route.workout.isGrandPrix) {
                    // Disabled while the admin runner is busy.
                    ClubMenuItem("Edit workout", enabled = !runner.busy) {
                        editWorkout(close, env, route.club, route.workout, onReplaceTop, route)
                    }
                }
            }
        }
    }
    ClubWorkoutView(
        clubId = route.club.id,
        workout = route.workout,
        boardState = board.value,
        attemptsState = attempts.value,
        onBack = null,
        // Route context wins; otherwise the club's own name and colour.
        categoryName = route.context.name ?: route.club.name,
        cardColor = route.context.colour ?: route.club.brandColour,
        hasCardImage = route.club.hasImage,
        memberCount = route.context.memberCount ?: route.club.memberCount,
        pbSeconds = env.pb5kSeconds(route.workout.ergType ?: env.currentErg()),
        onShareCategory = { pushWorkoutRoute(onPush, route.club, route.workout) },
        seriesName = series.value,
        seriesWorkouts = siblings.value,
        isAdmin = isAdmin,
        viewerName = env.myName(),
        joined = false,
        ownResults = ownResults,
        localTimeZone = route.context.timeZone,
        prDelta = null,
        prErgType = route.context.ergType,
        screenLabel = env.currentErg(),
        onStartWorkout = env.onStartWorkout,
        onWorkoutTap = { side -> workoutSelected(onPush, route, series, siblings, side) },
        onSeriesTap = { s -> seriesSelected(onPush, route.club, route, siblings, s) },
        loadMoreResults = loadOwn,
        liveLinks = liveLinks.value,
        onShareText = { text -> shareText(scope, env, text) },
    )
    ClubWorkoutEditorQuestion(editor)
    AdminRunnerChrome(runner, regardingLabel = route.context.name ?: route.club.name)
}
