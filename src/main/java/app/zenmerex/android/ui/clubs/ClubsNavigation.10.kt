package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalClipboardManager
import app.zenmerex.android.ui.live.LiveEventLinks
import app.zenmerex.android.ui.shared.AppBackButton
import app.zenmerex.android.ui.shared.AttemptsState
import kotlinx.coroutines.launch

@Composable
private fun WorkoutPage(
    route: ClubRoute.Workout,
    env: ClubsEnvironment,
    back: () -> Unit,
    onPush: (ClubRoute) -> Unit,
    onReplaceTop: (ClubRoute.Workout) -> Unit,
) {
    val club = route.club
    val workout = route.workout
    // Keyed on the workout id, so replacing the top route with another workout resets the board to
    // Loading instead of showing the previous workout's rows.
    var board by remember(workout.id) { mutableStateOf<LeaderboardState>(LeaderboardState.Loading) }
    var attempts by remember(workout.id) { mutableStateOf<AttemptsState>(AttemptsState.Loading) }
    var series by remember(route.series?.id) { mutableStateOf(route.series) }
    var siblings by remember(workout.id, route.siblings) { mutableStateOf(route.siblings) }
    var liveLinks by remember(workout.id) { mutableStateOf(LiveEventLinks()) }
    var fetchedIsAdmin by remember(workout.id) { mutableStateOf(false) }
    // Saveable, so a copy result outlives configuration changes. The workout-id key clears it when
    // another workout is shown.
    var linkState by rememberSaveable(workout.id) { mutableStateOf<LinkState>(LinkState.Idle) }
    val canManage = canManageClubWorkout(club, workout.myPermission) || fetchedIsAdmin
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    // Reruns when the workout, series or club changes. Any thrown error becomes Failed rather than
    // leaving the board in Loading.
    LaunchedEffect(workout.id, route.series?.id, club.id) {
        board = runCatching {
            env.client.fetchClubLeaderboard(club.id, workout.id)
        }.fold(
            onSuccess = LeaderboardState::Loaded,
            onFailure = { LeaderboardState.Failed() },
        )
    }
    ClubWorkoutPage(
        workout = workout,
        leaderboardState = board,
        attemptsState = attempts,
        communityTemplate = route.draft,
        linkState = linkState,
        seriesName = series?.name,
        siblings = siblings,
        canManage = canManage,
        clubName = club.name,
        memberCount = club.memberCount,
        pbTime = env.pb5kSeconds(workout.ergType ?: env.currentErg()),
        canManageEventLinks = canManage,
        onBack = back,
        onTemplateSaved = { saved ->
            if (saved != null) {
                // A null result leaves the route as it is. Otherwise the saved workout replaces
                // the current one, and clearing the draft closes the template editor.
                onReplaceTop(route.copy(workout = saved, draft = null))
            }
        },
        onTemplateDismissed = {
            onReplaceTop(route.copy(draft = null))
        },
        onOpenBoard = {
            onPush(ClubRoute.Board(club, workout))
        },
        onCopyLink = {
            linkState = LinkState.Copying
            scope.launch {
                // Copying is set before the launch, so the UI shows progress until this result
                // replaces it.
                linkState = copyWorkoutLink(clipboard, env, workout)
            }
        },
        onEditTemplate = { close ->
            close()
            env.onEditClubWorkout(club, workout.asTemplate()) { draft ->
                onReplaceTop(route.copy(draft = draft))
            }
        },
        onOpenSeriesList = { s ->
            // Only the siblings that are scheduled in the chosen series.
            onPush(ClubRoute.Series(club, s, route.context, siblings.filter { it.entry(s.id) != null }))
        },
        onOpenWorkout = { w ->
            onPush(route.copy(workout = w, series = series, siblings = siblings, draft = null))
        },
        onOpenSettings = { close ->
            close()
            onPush(ClubRoute.WorkoutSettings(club, workout, route.context, openedFromWorkout = true))
        },
        eventLinks = liveLinks,
        onOpenEventPath = { path ->
            scope.launch {
                // Runs in the composition scope, so it is cancelled if this page leaves
                // composition.
                env.openEventPath(path)
            }
        },
    )
}

@Composable
private fun BoardPage(
    route: ClubRoute.Board,
    env: ClubsEnvironment,
    back: () -> Unit,
) {
    // Keyed only on the workout id, so the board reloads when a different workout is shown.
    var board by remember(route.workout.id) { mutableStateOf<LeaderboardState>(LeaderboardState.Loading) }
    LaunchedEffect(route.workout.id) {
        board = runCatching {
            env.client.fetchClubLeaderboard(route.club.id, route.workout.id)
        }.fold(
            onSuccess = { LeaderboardState.Loaded(rows = it) },
            onFailure = { LeaderboardState.Failed() },
        )
    }
    AppBackButton("", back)
    ClubWorkoutLeaderboardView(
        workout = route.workout,
        state = board,
        clubName = route.club.name,
        memberCount = route.club.memberCount,
        pbTime = env.pb5kSeconds(route.workout.ergType ?: env.currentErg()),
        clubId = route.club.id,
        newsClient = env.client,
    )
}
