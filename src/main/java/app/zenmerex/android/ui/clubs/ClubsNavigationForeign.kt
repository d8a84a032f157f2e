/*
 * Two private Compose screens for moving through a club's workouts. ManageWorkoutsPage fetches the
 * club's workouts, and for admins the user's own templates. It refetches whenever a counter is
 * bumped after a workout is created or copied, and each row pushes a settings route. WorkoutPage
 * loads the leaderboard for one workout and wires callbacks that either push new routes or replace
 * the top route with a copy carrying a saved workout or a draft. Its remembered state is keyed on
 * ids, so opening a different workout starts from fresh state.
 */
package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.sync.ClubSummary
import app.zenmerex.android.sync.ClubWorkoutItem
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalClipboardManager
import app.zenmerex.android.ui.live.LiveEventLinks
import app.zenmerex.android.ui.shared.AppBackButton
import app.zenmerex.android.ui.shared.AttemptsState
import kotlinx.coroutines.launch

@Composable
private fun ManageWorkoutsPage(
    env: ClubsEnvironment,
    ctx: Ctx,
    club: ClubSummary,
    route: ClubRoute.ManageWorkouts,
    runner: AdminRunner,
    onPush: (ClubRoute) -> Unit,
    onBack: () -> Unit,
) {
    // Null means the first fetch has not finished, which lets the body tell loading apart from a
    // club with no workouts.
    var workouts by remember { mutableStateOf<List<ClubWorkoutItem>?>(null) }
    var mine by remember { mutableStateOf<List<WorkoutTemplate>>(emptyList()) }
    // Bumping this counter changes a key of the effect below, so it relaunches and refetches. For
    // example, a finished copy moves it from 0 to 1 and the list reloads.
    var reloads by remember { mutableStateOf(0) }
    LaunchedEffect(club.id, reloads) {
        workouts = env.fetchClubWorkouts(ctx, club)
        // Own templates are fetched only at admin role or above. Below that, mine keeps its empty
        // start value and the menu offers only the new-workout entry.
        if (route.club.role >= ClubRoles.ADMIN) mine = env.fetchWorkoutTemplates(ctx)
    }
    // A new club workout uses the route's erg type, falling back to the club's; the list
    // reloads once it has been created.
    val newWorkout = {
        env.onCreateClubWorkout(club, route.context.ergType ?: club.ergType) { reloads++ }
    }
    // Copies an own workout into the club, then reloads the list.
    val copy: (WorkoutTemplate) -> Unit = { t ->
        runner.run({ env.copyTemplateToClub(club, t) }, { reloads++ })
    }
    Column(Modifier.fillMaxSize()) {
        TopBarWithBack(env.strings.workouts, onBack) {
            // This open flag lives inside the top bar's action slot, so it is remembered
            // separately from the page state above.
            var open by remember { mutableStateOf(false) }
            Box {
                IconButton(onClick = { open = true }) { Icon(Icons.Default.Add, null) }
                DropdownMenu(open, { open = false }) {
                    // Each menu item closes the menu before starting its action, so the menu does
                    // not stay open while the create or copy runs.
                    DropdownMenuItem({ Text(env.strings.newWorkout) }, {
                        open = false
                        newWorkout()
                    })
                    mine.forEach { t ->
                        DropdownMenuItem({ Text(t.name) }, {
                            open = false
                            copy(t)
                        })
                    }
                }
            }
        }
        // weight(1f) gives the list whatever height is left below the top bar.
        Box(Modifier.weight(1f)) {
            // Reading the delegated state into a local val lets the null check smart-cast list for
            // the branches below.
            val list = workouts
            when {
                list == null -> Loading()
                // Admins and members see different empty-state messages.
                list.isEmpty() -> Empty(
                    env.strings.workouts,
                    if (route.club.role >= ClubRoles.ADMIN) env.strings.noClubWorkouts
                    else env.strings.noWorkoutsAssigned,
                )
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    // Keying rows by workout id keeps each row's state tied to its workout when a
                    // reload reorders or changes the list.
                    items(list, key = { it.id }) { w ->
                        ClubRow(
                            title = w.name,
                            subtitle = WorkoutTemplateCategories.describeStructured(w.payload),
                            onClick = { onPush(ClubRoute.WorkoutSettings(club, w, route.context)) },
                        )
                    }
                }
            }
        }
    }
}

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
    // Keying remember on the workout id resets the board to Loading when another workout is shown
    // in the same slot.
    var board by remember(workout.id) { mutableStateOf<LeaderboardState>(LeaderboardState.Loading) }
    var attempts by remember(workout.id) { mutableStateOf<AttemptsState>(AttemptsState.Loading) }
    // Series is reset to the route's value whenever the route points at a different series id.
    var series by remember(route.series?.id) { mutableStateOf(route.series) }
    var siblings by remember(workout.id, route.siblings) { mutableStateOf(route.siblings) }
    var liveLinks by remember(workout.id) { mutableStateOf(LiveEventLinks()) }
    var fetchedIsAdmin by remember(workout.id) { mutableStateOf(false) }
    // rememberSaveable keeps the copy-link state across configuration changes, but a new workout
    // id starts it again at Idle.
    var linkState by rememberSaveable(workout.id) { mutableStateOf<LinkState>(LinkState.Idle) }
    val canManage = canManageClubWorkout(club, workout.myPermission) || fetchedIsAdmin
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    // The effect reruns when the workout, series or club id changes. runCatching turns any thrown
    // exception into the Failed state instead of letting it escape the effect.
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
                // Only a non-null saved workout replaces the top route, with the draft cleared. A
                // null result leaves the route as it is.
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
                // The state stays Copying until this call returns, and its result then replaces
                // it.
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
                // The coroutine runs in the composition's scope, so it is cancelled if the page
                // leaves composition.
                env.openEventPath(path)
            }
        },
    )
}
