/*
 * Draws one screen of a stack of club pages. ClubStackPage turns each ClubRoute into a page
 * composable, and each page loads its own data through env.client in LaunchedEffects keyed on a
 * club, workout or series id. Pages move through the stack only by calling the host's onPush,
 * onPop and onReplaceTop. Anything that must outlive recomposition or a return to a page therefore
 * travels inside route values, such as an edited template, a created workout, a detail or a list
 * of sibling workouts. Admin actions go through an AdminRunner whose busy flag turns off menu
 * items while an action runs, and the small top-level helpers build the next route from the
 * current route and the state holders the pages pass in.
 */
package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Plus
import app.zenmerex.android.ui.shared.AppBackButton
import app.zenmerex.android.ui.shared.AppBarButton
import app.zenmerex.android.ui.shared.appGround
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.sync.LeaderEntry
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.ui.shared.AppDropdownMenu
import com.composables.icons.lucide.Ellipsis
import java.util.UUID
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import app.zenmerex.android.sync.ClubActivity
import app.zenmerex.android.sync.ClubWorkoutItem
import android.content.Context
import app.zenmerex.android.sync.ClubDetail
import app.zenmerex.android.sync.ClubSummary
import app.zenmerex.android.ui.live.shareLink
import app.zenmerex.android.ui.shared.MenuDivider
import app.zenmerex.android.sync.JoinRequest
import androidx.compose.ui.platform.LocalClipboardManager
import app.zenmerex.android.sync.SyncError
import app.zenmerex.android.sync.isNotFound
import app.zenmerex.android.ui.live.LiveEventLinks
import app.zenmerex.android.ui.shared.AttemptsState
import androidx.compose.runtime.saveable.rememberSaveable
import app.zenmerex.android.domain.ErgType

/**
 * Reason text for a series that can't be deleted because it has results; the dash is written as
 * the Unicode escape for an em dash.
 */
const val CANNOT_DELETE_REASON = "Has results \u2014 archive instead"

/**
 * The route variant picks what is drawn, and each page gets only the navigation callbacks it uses.
 * Admin routes are drawn inline as an empty-titled back bar above a view, while the other routes
 * go to their own page composables. onLeft is what both the detail page's leave action and the
 * admin view's onDeleted call, so the host decides where the user lands after leaving or deleting
 * a club.
 */
@Composable
internal fun ClubStackPage(
    route: ClubRoute,
    env: ClubsEnvironment,
    onPush: (ClubRoute) -> Unit,
    onPop: () -> Unit,
    onLeft: () -> Unit,
    modifier: Modifier = Modifier,
    backLabel: String? = null,
    onReplaceTop: (ClubRoute) -> Unit = {},
) {
    // Every page is laid out in this full-size Column over appGround, so each inline admin branch
    // stacks its back bar directly above its view.
    Column(modifier = modifier.fillMaxSize().appGround()) {
        when (route) {
            is ClubRoute.Detail -> DetailPage(route, env, onPush, onLeft, onPop)
            is ClubRoute.Workout -> WorkoutPage(route, env, onPush, onPop, onReplaceTop)
            is ClubRoute.Board -> BoardPage(route, env, onPop)
            is ClubRoute.Series -> SeriesPage(route, env, onPush, onPop)
            is ClubRoute.Members -> MembersPage(route, env, onPush, onPop)
            is ClubRoute.Activity -> ActivityPage(route, env, onPop)
            is ClubRoute.Admin -> {
                AppBackButton(title = "", onBack = onPop)
                // The colour in the route context, set from the loaded detail on the detail page,
                // wins over the colour in the club summary.
                ClubAdminView(
                    clubId = route.club.id,
                    clubName = route.club.name,
                    client = env.client,
                    brandColour = route.context.colour ?: route.club.brandColour,
                    onNavigate = remember(route, onPush) { { dest -> adminDestinationClick(onPush, route, dest) } },
                    onDeleted = onLeft,
                )
            }
            is ClubRoute.AdminTimeZone -> {
                AppBackButton(title = "", onBack = onPop)
                ClubTimeZoneView(
                    clubId = route.club.id, clubName = route.club.name,
                    current = route.current, client = env.client,
                )
            }
            is ClubRoute.AdminColour -> {
                AppBackButton(title = "", onBack = onPop)
                ClubColourView(
                    clubId = route.club.id, clubName = route.club.name,
                    current = route.current, client = env.client,
                )
            }
            is ClubRoute.AdminPulse -> {
                AppBackButton(title = "", onBack = onPop)
                ClubPulseView(
                    clubId = route.club.id, clubName = route.club.name,
                    client = env.client,
                )
            }
            is ClubRoute.AdminHistory -> {
                AppBackButton(title = "", onBack = onPop)
                ClubHistoryView(
                    clubId = route.club.id, clubName = route.club.name,
                    client = env.client,
                )
            }
            is ClubRoute.AdminInvites -> {
                AppBackButton(title = "", onBack = onPop)
                ClubInvitesView(
                    clubId = route.club.id, clubName = route.club.name,
                    client = env.client,
                    autoApprove = route.autoApprove,
                )
            }
            is ClubRoute.AdminRequests -> {
                AppBackButton(title = "", onBack = onPop)
                // After a join request is decided, requestsDecided rebuilds the stack under this
                // page so the members list below it is loaded again.
                ClubRequestsView(
                    clubId = route.club.id, clubName = route.club.name,
                    requests = route.requests, client = env.client,
                    onChanged = { requestsDecided(route, onPop, onReplaceTop, onPush) },
                )
            }
            is ClubRoute.AdminSeriesList -> {
                // The plus button in the bar and the list view share this flag: the button sets
                // it, the view receives it as creating and writes any change back through
                // onCreatingChange. It lives only in this composition, so it starts false whenever
                // this route is drawn anew.
                var createRequested by remember { mutableStateOf(false) }
                AppBackButton(
                    title = "",
                    onBack = onPop,
                    trailing = {
                        AppBarButton(
                            icon = Lucide.Plus,
                            label = "New series",
                            onClick = remember { { createRequested = true } },
                        )
                    },
                )
                // The second argument of onOpenSeries, named pb here, is the list of workouts
                // handed on to the AdminSeries route.
                ClubSeriesListView(
                    clubId = route.club.id, clubName = route.club.name,
                    clubColour = route.context.colour ?: route.club.brandColour,
                    client = env.client,
                    onOpenSeries = remember(route, onPush) { { series, pb -> seriesSelected(onPush, route, series, pb) } },
                    creating = createRequested,
                    onCreatingChange = remember { { createRequested = it } },
                    timeZone = route.context.timeZone,
                )
            }
            is ClubRoute.AdminSeries -> AdminSeriesPage(route, env, onPop, onPop, onReplaceTop)
            is ClubRoute.ManageWorkouts -> ManageWorkoutsPage(route, env, onPush, onPop)
            is ClubRoute.WorkoutSettings -> {
                AppBackButton(title = "", onBack = onPop)
                val template = route.edited
                // The template edited in the host's editor is carried in the route as edited, so
                // it survives recomposition. onEdit sends a template to the host editor and stores
                // the returned one in the top route, and onEditHandled clears it again. onRemoved
                // pops once, and a second time when these settings were opened over the workout's
                // own page. For example, a stack of Detail, Workout and WorkoutSettings pops back
                // to Detail.
                ClubWorkoutSettingsView(
                    clubId = route.club.id,
                    workout = route.workout,
                    clubName = route.club.name,
                    clubColour = route.context.colour ?: route.club.brandColour,
                    client = env.client,
                    timeZone = route.context.timeZone,
                    edited = template,
                    onRemoved = remember(route, onPop) { { onPop(); if (route.overWorkout) onPop() } },
                    onEdit = remember(env, route, onReplaceTop) { { t -> env.onEditClubWorkout(route.club, t) { pt -> workoutSettingsSaved(onReplaceTop, route, pt) } } },
                    onEditHandled = remember(route, onReplaceTop) { { workoutSettingsDeleted(onReplaceTop, route) } },
                )
            }
        }
    }
}

private fun seriesSelected(
    onPush: (ClubRoute) -> Unit,
    route: ClubRoute,
    s: SeriesSummary,
    workouts: List<ClubWorkoutItem>,
) {
    // Called only from the AdminSeriesList branch, so the cast holds there; any other route type
    // would throw a ClassCastException.
    onPush(ClubRoute.AdminSeries((route as ClubRoute.AdminSeriesList).club, s, workouts, route.context))
}

/**
 * A decision changes the club's members: the members route under the requests drops the detail it
 * carries (the stack keeps routes, not pages), so the members page loads it again on the way back.
 */
private fun requestsDecided(
    route: ClubRoute.AdminRequests,
    onPop: () -> Unit,
    onReplaceTop: (ClubRoute) -> Unit,
    onPush: (ClubRoute) -> Unit,
) {
    // The three calls must run in this order. With a stack ending Members, AdminRequests, the pop
    // leaves Members on top. The replace swaps in a Members route with no detail and loaded false.
    // The push puts this requests route back, so only the route below changes.
    onPop()
    onReplaceTop(ClubRoute.Members(route.club, null, false))
    onPush(route)
}

/**
 * Maps the admin view's chosen destination to a route. The colour and time-zone routes carry the
 * current value, so their editors open on it. The route must be Admin, which holds because only
 * the Admin branch passes this callback.
 */
private fun adminDestinationClick(
    onPush: (ClubRoute) -> Unit,
    route: ClubRoute,
    destination: ClubAdminDestination,
) {
    onPush(
        when (destination) {
            ClubAdminDestination.History ->
                ClubRoute.AdminHistory((route as ClubRoute.Admin).club)

            is ClubAdminDestination.Colour ->
                ClubRoute.AdminColour((route as ClubRoute.Admin).club, destination.current)

            is ClubAdminDestination.TimeZone ->
                ClubRoute.AdminTimeZone((route as ClubRoute.Admin).club, destination.current)
        },
    )
}

private fun isCreating(
    creating: MutableState<Boolean>,
): Boolean = creating.value

private fun setCreating(
    creating: MutableState<Boolean>,
    value: Boolean,
) {
    creating.value = value
}

/**
 * Replaces the top route with a copy that carries the saved draft, which ClubWorkoutSettingsView
 * receives as edited on the next draw.
 */
private fun workoutSettingsSaved(
    onReplaceTop: (ClubRoute) -> Unit,
    route: ClubRoute,
    draft: WorkoutTemplate,
) {
    onReplaceTop((route as ClubRoute.WorkoutSettings).copy(edited = draft))
}

/**
 * Clears edited from the top route once the settings view reports the edit as handled, so the same
 * template is not handed over twice.
 */
private fun workoutSettingsDeleted(
    onReplaceTop: (ClubRoute) -> Unit,
    route: ClubRoute,
) {
    onReplaceTop((route as ClubRoute.WorkoutSettings).copy(edited = null))
}

/**
 * An overflow button with a dropdown. The open flag is local to this composable, and content
 * receives a callback that closes the menu, so each item can dismiss it before acting.
 */
@Composable
private fun BarMenu(
    label: String,
    content: @Composable (dismiss: () -> Unit) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        AppBarButton(Lucide.Ellipsis, label, onClick = { open = true })
        AppDropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            content { open = false }
        }
    }
}

/**
 * The caller's own results for [clubId], keyed by id, loaded lazily and at most once
 * per id until [clubId] changes.
 */
@Composable
private fun rememberOwnResults(
    clubId: UUID,
    client: SyncClient,
): Pair<Map<UUID, LeaderEntry>, (UUID) -> Unit> {
    // The cache and the asked set are remembered keyed on clubId, so both start empty when the
    // club changes.
    val cache = remember(clubId) { mutableStateMapOf<UUID, LeaderEntry>() }
    // asked is a plain set, not snapshot state: it only stops repeat launches and never needs to
    // trigger recomposition. Because add returns false for an id already present, three calls for
    // the same workout launch one fetch. An id stays in the set even when its fetch fails, so it
    // is not fetched again until clubId changes.
    val asked = remember(clubId) { mutableSetOf<UUID>() }
    val scope = rememberCoroutineScope()
    // Remembered on all its inputs, so pages that pass ensure down get a stable lambda.
    val ensure: (UUID) -> Unit =
        remember(asked, scope, client, clubId, cache) {
            { workoutId ->
                if (asked.add(workoutId)) scope.launch { rememberOwnResultsLoad(client, clubId, workoutId, cache) }
            }
        }
    return cache to ensure
}

// Screen for one club: loads its detail, workouts, series and activity, and shows the
// manage menu, the workout and series actions and the leave prompt.
@Composable
private fun DetailPage(route: ClubRoute.Detail, env: ClubsEnvironment, onPush: (ClubRoute) -> Unit, onLeft: () -> Unit, back: () -> Unit) {
    val club = route.club
    // Kept as a holder as well as a delegated var, so restoreWorkoutAction can write the loaded
    // state from outside this composable.
    val stateHolder = remember(club.id) { mutableStateOf<ClubDetailState>(ClubDetailState.Loading) }
    var state by stateHolder
    // Not keyed on the club. Each increment restarts the load effect below, which is how a removal
    // or restore refreshes the page.
    var reloads by remember { mutableStateOf(0) }
    var activity by remember(club.id) { mutableStateOf<ClubActivity?>(null) }
    var confirmsLeave by remember { mutableStateOf(false) }
    // Holds workouts removed while this page is open, keyed on the club, so it is emptied when the
    // club changes. It is written by removeWorkoutAction and restoreWorkoutAction.
    val removedHolder = remember(club.id) { mutableStateOf<List<ClubWorkoutItem>>(emptyList()) }
    var removed by removedHolder
    val runner = rememberAdminRunner()
    val (ownResults, loadOwn) = rememberOwnResults(club.id, env.client)
    val context = LocalContext.current

    // Runs on first draw and after each reload bump. The detail, workouts and series are fetched
    // one after another. When only the detail fails, the page shows Failed but keeps whatever
    // lists it already had. Activity is fetched last and becomes null on failure, without
    // affecting the state.
    LaunchedEffect(club.id, reloads) {
        val detail = runCatching { env.client.fetchClubDetail(club.id) }
        // A failed list fetch keeps the lists that were already shown.
        val workouts = runCatching { env.client.fetchClubWorkouts(club.id) }
            .getOrElse { state.workouts }
        val series = runCatching { env.client.fetchClubSeries(club.id) }
            .getOrElse { state.series }
        // Records the club's time zone against its id before the state changes, taking the
        // detail's zone when it loaded and the summary's zone otherwise.
        ClubZones.record(detail.getOrNull()?.timeZone ?: club.timeZone, club.id)
        state = if (detail.isSuccess) ClubDetailState.Loaded(detail.getOrThrow(), workouts, series)
        else ClubDetailState.Failed(workouts, series)
        activity = runCatching { env.client.fetchClubActivity(club.id) }.getOrNull()
    }

    // Until the detail loads, admin rights come from the summary's role string. For example, a
    // summary with role member whose detail reports isAdmin true shows the admin menu items only
    // after the load.
    val detail = state.detail
    val isAdmin = if (detail != null) detail.isAdmin else club.role == "admin"
    val isOwner = detail?.isOwner ?: false
    // Handed to child routes so their pages start with the loaded name, colour, zone and role.
    // roleKnown is true only once the detail has loaded, which lets WorkoutPage skip its own
    // detail fetch.
    val render = ClubContext(
        isAdmin = isAdmin,
        timeZone = detail?.timeZone,
        ergType = detail?.ergType ?: club.ergType,
        memberCount = if (detail != null) detail.memberCount else club.memberCount,
        name = detail?.name ?: club.name,
        colour = detail?.brandColour ?: club.brandColour,
        roleKnown = detail != null,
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
            // Siblings are the club workouts with an entry in the chosen series, so neighbour
            // navigation on the workout page stays inside that series; with no series id the list
            // is empty.
            override fun openWorkout(workout: ClubWorkoutItem, seriesId: UUID?) {
                val found = state.series.firstOrNull { it.id == seriesId }
                val siblings = if (seriesId == null) emptyList()
                    else state.workouts.filter { it.entry(seriesId) != null }
                onPush(ClubRoute.Workout(club, workout, render, found, siblings))
            }

            override fun openSeries(series: SeriesSummary) =
                onPush(ClubRoute.Series(club, series, render, state.workouts.filter { it.entry(series.id) != null }))
            // Passes the loaded detail and the settled flag, so the members page can draw at once
            // without its first fetch.
            override fun openMembers() = onPush(ClubRoute.Members(club, state.detail, state.settled))
            override fun openActivity() = onPush(ClubRoute.Activity(club, render))
            // The runner deletes on the server, and then the reload bump refetches the lists; the
            // removed item is kept in removed so an admin can restore it.
            override fun removeWorkout(workout: ClubWorkoutItem) =
                runner.run({ removeWorkoutAction(env, club, workout, removedHolder) }, { reloads++ })

            // Restore patches the loaded list at once through stateHolder and then also reloads.
            override fun restoreWorkout(workout: ClubWorkoutItem) =
                runner.run({ restoreWorkoutAction(env, club, workout, stateHolder, removedHolder) }, { reloads++ })

            override fun loadOwnResult(workoutId: UUID) = loadOwn(workoutId)
            override val busy: Boolean get() = runner.busy
        },
        pb5kSeconds = env.pb5kSeconds(env.currentErg()),
        ownResults = ownResults,
        activity = activity,
        removed = if (isAdmin) removed else emptyList(),
    )

    // The confirm flag is cleared before the leave call starts, so the alert closes at once;
    // onLeft is given as the runner's follow-up.
    if (confirmsLeave) {
        val who = render.name ?: club.name
        ClubAlert(
            "Leave $who?",
            "Your results stay on its boards.",
            "Leave",
            { confirmsLeave = false },
            {
                confirmsLeave = false
                runner.run({ env.client.leaveClub(club.id); null }, { onLeft() })
            },
            true,
        )
    }
    AdminRunnerChrome(runner, subject = club.name)
}

// State accessors for the club detail page, the composable that builds its
// menu items, and the leave-club helper.

private fun readClubDetailState(state: MutableState<ClubDetailState>): ClubDetailState = state.value
private fun writeClubDetailState(state: MutableState<ClubDetailState>, value: ClubDetailState) {
    state.value = value
}

private fun readReloads(state: MutableState<Int>): Int = state.value
private fun writeReloads(state: MutableState<Int>, value: Int) {
    state.value = value
}

/** Bump the reload counter, then run [onChanged]. */
private suspend fun bumpReloads(reloads: MutableState<Int>, onChanged: suspend () -> Unit) {
    writeReloads(reloads, readReloads(reloads) + 1)
    onChanged()
}

private fun readActivity(state: MutableState<ClubActivity>): ClubActivity = state.value
private fun writeActivity(state: MutableState<ClubActivity>, value: ClubActivity) {
    state.value = value
}
private fun readConfirmsLeave(state: MutableState<Boolean>): Boolean = state.value
private fun writeConfirmsLeave(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readRemoved(state: MutableState<List<ClubWorkoutItem>>): List<ClubWorkoutItem> = state.value
private fun writeRemoved(
    state: MutableState<List<ClubWorkoutItem>>,
    value: List<ClubWorkoutItem>,
) {
    state.value = value
}

/**
 * The detail page's menu items: the admin items first (when the viewer is an
 * admin), then "Share the club link" once the club link is loaded, then
 * "Leave club" when the viewer is not the owner. Groups are separated by a
 * divider.
 */
@Composable
private fun manageMenu(
    isAdmin: Boolean,
    onPush: (ClubRoute) -> Unit,
    club: ClubSummary,
    context: ClubContext,
    detail: ClubDetail?,
    isOwner: Boolean,
    runner: AdminRunner,
    androidContext: Context,
    confirmsLeave: () -> Unit,
    close: () -> Unit,
) {
    if (isAdmin) {
        ClubMenuItem(
            title = "Manage workouts",
            onClick = {
                close(); onPush(ClubRoute.ManageWorkouts(club, context))
            },
        )
        ClubMenuItem(
            title = "Manage series",
            onClick = {
                close(); onPush(ClubRoute.AdminSeriesList(club, context))
            },
        )
        MenuDivider()
        ClubMenuItem(
            title = "Club settings", onClick = { close(); onPush(ClubRoute.Admin(club, context)) },
        )
        ClubMenuItem(
            title = "Pulse", onClick = { close(); onPush(ClubRoute.AdminPulse(club)) },
        )
    }
    // Dividers go only between groups that are both present. An admin who is not the owner, with a
    // club link loaded, sees four admin items, a divider, Share, another divider and Leave. A
    // non-owner who is not an admin and has no link sees only Leave, with no divider.
    detail?.clubLink?.let { link ->
        if (isAdmin) MenuDivider()
        ClubMenuItem(
            title = "Share the club link",
            onClick = { close(); shareLink(androidContext, link) },
        )
    }
    if (!isOwner) {
        // The owner never gets Leave. The item is also disabled while the runner is busy, so a
        // leave can't start during another admin action.
        if (isAdmin || detail?.clubLink != null) MenuDivider()
        ClubMenuItem(
            title = "Leave club",
            destructive = true,
            enabled = !runner.busy,
            onClick = {
                close(); confirmsLeave()
            },
        )
    }
}

/**
 * Closes the confirmation, then runs the suspending two-argument leaveClub overload inside the
 * runner with onLeft as its follow-up.
 */
private fun leaveClub(
    env: ClubsEnvironment,
    club: ClubSummary,
    runner: AdminRunner,
    confirmsLeave: MutableState<Boolean>,
    onLeft: () -> Unit,
) {
    confirmsLeave.value = false
    runner.run({ leaveClub(env, club) }, { onLeft() })
}

// ===========================================================================
// Member-management page
// ===========================================================================

@Composable
private fun MembersPage(
    route: ClubRoute.Members,
    env: ClubsEnvironment,
    onPush: (ClubRoute) -> Unit,
    back: () -> Unit,
) {
    val club = route.club
    // Seeded from the detail the route brought and keyed on the club. The requests list starts
    // empty and is filled only for admins.
    val detailState = remember(club.id) { mutableStateOf(route.detail) }
    var detail by detailState
    val requestsState = remember(club.id) { mutableStateOf<List<JoinRequest>>(emptyList()) }
    var requests by requestsState
    // Bumped by onChanged; any value above zero makes the effect fetch the detail again even when
    // one is already held.
    var refresh by remember { mutableStateOf(0) }
    // Set once this page's own detail load has ended, so a failed one shows as failed, not loading.
    var tried by remember(club.id) { mutableStateOf(false) }

    // isAdmin is read when the effect starts, so a run that first has to fetch the detail uses the
    // rights known before that fetch.
    val isAdmin = detail?.isAdmin ?: (club.role == "admin")

    // Trace: opened from the detail page with a detail, refresh is 0, so there is no fetch and
    // tried stays false. Opened after requestsDecided, detail is null, so the detail is fetched
    // and tried becomes true even on failure. After a member change, refresh is 1, so both the
    // detail and the requests are fetched.
    LaunchedEffect(club.id, refresh) {
        // The first run uses the detail handed over by the route, or loads it when the route
        // carries none; later runs reload it.
        if (refresh > 0 || detail == null) {
            runCatching { env.client.fetchClubDetail(club.id) }.getOrNull()?.let { detail = it }
            tried = true
        }
        if (isAdmin) {
            // On failure the current request list is kept.
            requests = runCatching { env.client.fetchClubRequests(club.id) }.getOrDefault(requests)
        }
    }

    // Only admins get the More menu. MembersMenu receives the holders rather than their values, so
    // its labels and routes read the latest lists at click time.
    AppBackButton(club.name, onBack = back, trailing = if (isAdmin) { { BarMenu("More") { close -> MembersMenu(onPush, close, club, requestsState, detailState) } } } else null)

    // loaded is true when the route says so, a detail is held, or this page's own fetch has ended,
    // so a failed fetch does not show as loading for ever.
    ClubMembersView(
        clubId = club.id,
        clubName = club.name,
        members = detail?.members,
        memberCount = detail?.memberCount ?: club.memberCount,
        isAdmin = isAdmin,
        loaded = route.loaded || detail != null || tried,
        client = env.client,
        onChanged = { refresh += 1 },
    )
}

@Composable
private fun MembersMenu(
    onPush: (ClubRoute) -> Unit,
    close: () -> Unit,
    club: ClubSummary,
    requests: MutableState<List<JoinRequest>>,
    detail: MutableState<ClubDetail?>,
) {
    // With three pending requests the label reads Requests to join (3); with none the count is
    // left off.
    val requestsLabel =
        if (requests.value.isEmpty()) "Requests to join" else "Requests to join (${requests.value.size})"
    // Reads requests.value when clicked, not when remembered, so the pushed route carries the list
    // as it is at that moment.
    val openRequests = remember(close, onPush, club, requests) {
        {
            close()
            onPush(ClubRoute.AdminRequests(club, requests.value))
        }
    }
    ClubMenuItem(title = requestsLabel, onClick = openRequests)
    // Auto-approve is passed as false while no detail is loaded.
    val openInvites = remember(close, onPush, club, detail) {
        {
            close()
            onPush(
                ClubRoute.AdminInvites(
                    club,
                    detail.value?.autoApproveRequests ?: false,
                ),
            )
        }
    }
    ClubMenuItem(title = "Invites", onClick = openInvites)
}

@Composable
private fun ActivityPage(route: ClubRoute.Activity, env: ClubsEnvironment, back: () -> Unit) {
    val club = route.club
    // A null feed means still loading, while a failed fetch sets an empty list, so the view can
    // tell the two apart.
    var feed by remember(club.id) { mutableStateOf<List<ClubActivity.FeedItem>?>(null) }
    // A failed load shows an empty feed.
    LaunchedEffect(club.id) {
        feed = runCatching { env.client.fetchClubActivity(club.id, 50) }.getOrNull()?.feed ?: emptyList()
    }
    AppBackButton(title = "", onBack = back)
    // Rebuilt only when the route's time zone changes, falling back to the summary's zone when the
    // route has none.
    val schedule = remember(route.context.timeZone) {
        ClubSchedule.of(club.id, route.context.timeZone ?: club.timeZone)
    }
    ClubRecentActivityView(clubName = route.context.name ?: club.name, feed = feed, schedule = schedule)
}

/**
 * Staff: manage a club's workouts.
 */
@Composable
private fun ManageWorkoutsPage(
    route: ClubRoute.ManageWorkouts,
    env: ClubsEnvironment,
    onPush: (ClubRoute) -> Unit,
    back: () -> Unit,
) {
    val club = route.club
    val runner = rememberAdminRunner()
    // Null until the first load ends. The templates holder is not keyed on the club, and
    // reloadToken is bumped by openNewWorkout and copyTemplate to rerun the load.
    val workouts = remember(club.id) { mutableStateOf<List<ClubWorkoutItem>?>(null) }
    val myTemplates = remember { mutableStateOf<List<WorkoutTemplate>>(emptyList()) }
    val reloadToken = remember { mutableStateOf(0) }

    // Hidden workouts are included on this staff page. On a failed first fetch there is no earlier
    // list, so the list falls back to empty.
    LaunchedEffect(club.id, reloadToken.value) {
        // Keep the last loaded list when a fetch fails.
        val list = runCatching { env.client.fetchClubWorkouts(club.id, includeHidden = true) }
            .getOrNull() ?: workouts.value ?: emptyList()
        workouts.value = list
        // Templates are refetched with each reload, and the previous list is kept when that fetch
        // fails.
        myTemplates.value = runCatching { env.myTemplates() }.getOrElse { myTemplates.value }
    }

    // The three actions are remembered so the bar menu and the manage view share the same lambdas,
    // and both start a workout or a copy the same way.
    val onNew = remember(env, club, route) { { openNewWorkout(env, club, route, reloadToken) } }
    val onOpen = remember(onPush, club, route) { { item: ClubWorkoutItem -> openWorkout(onPush, club, route, item) } }
    val onCopy = remember(runner, env, club) { { tpl: WorkoutTemplate -> copyTemplate(runner, env, club, reloadToken, tpl) } }

    AppBackButton(
        "",
        onBack = back,
        trailing = {
            var showAddMenu by remember { mutableStateOf(false) }
            Box {
                // The add menu's open flag is local to this trailing slot and is cleared before
                // each action runs.
                AppBarButton(
                    icon = Lucide.Plus,
                    label = "Add a workout",
                    onClick = { showAddMenu = true },
                )
                AppDropdownMenu(
                    expanded = showAddMenu,
                    onDismissRequest = { showAddMenu = false },
                ) {
                    ClubMenuItem(
                        "New workout",
                        enabled = !runner.busy,
                        onClick = {
                            showAddMenu = false
                            onNew()
                        },
                    )
                    // One copy item per template the user owns; a template with an empty title is
                    // shown as Untitled.
                    myTemplates.value.forEach { tpl ->
                        val title = tpl.title.ifEmpty { "Untitled" }
                        ClubMenuItem(
                            "Copy “$title”",
                            enabled = !runner.busy,
                            onClick = {
                                showAddMenu = false
                                onCopy(tpl)
                            },
                        )
                    }
                }
            }
        },
    )
    ClubWorkoutsManageView(
        clubName = route.context.name ?: club.name,
        workouts = workouts.value,
        onOpen = onOpen,
        clubColour = route.context.colour ?: club.brandColour,
        mine = myTemplates.value,
        busy = runner.busy,
        onNewWorkout = onNew,
        onCopy = onCopy,
    )
    AdminRunnerChrome(runner, subject = club.name)
}

// The workout page: keeps the workout's leaderboard, attempts, series,
// siblings, live links and admin state, starts their loading effects, and lays
// out the page with its back bar, menu and workout view.
@Composable
private fun WorkoutPage(route: ClubRoute.Workout, env: ClubsEnvironment, onPush: (ClubRoute) -> Unit, back: () -> Unit, onReplaceTop: (ClubRoute) -> Unit) {
    // These holders are keyed on the workout id, so replacing the top route with a copy that keeps
    // the same workout id keeps the loaded board and attempts.
    val board = remember(route.workout.id) { mutableStateOf<LeaderboardState>(LeaderboardState.Loading) }
    val attempts = remember(route.workout.id) { mutableStateOf<AttemptsState>(AttemptsState.Loading) }
    val series = remember(route.workout.id) { mutableStateOf(route.series) }
    val siblings = remember(route.workout.id) { mutableStateOf(route.seriesWorkouts) }
    val (ownResults, loadOwn) = rememberOwnResults(route.club.id, env.client)
    val liveLinks = remember(route.workout.id) { mutableStateOf<LiveEventLinks?>(null) }
    // Keyed on the club. Trace: when the route's role is known, isAdmin is just the route's flag
    // and this stays false; when it is unknown, the result of the detail fetch below decides.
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
    // The editor reports a saved workout, or null; only a non-null result replaces the route,
    // putting in the new workout and clearing edited.
    val editor = rememberClubWorkoutEditor(route.club.id, route.workout.id, env.client, runner) { updated ->
        if (updated != null) editSaved(onReplaceTop, route, updated)
    }
    // The template carried in route.edited is handed to the editor here, and cancelling clears it
    // from the route so it is not handed over again.
    ClubWorkoutEditorTakes(editor, route.edited) { editCancelled(onReplaceTop, route) }

    // Skipped when the route already knows the role; a failed fetch leaves the page without admin
    // rights.
    LaunchedEffect(route.club.id) {
        if (route.context.roleKnown) return@LaunchedEffect
        val detail = runCatching { env.client.fetchClubDetail(route.club.id) }
            .getOrNull()
        fetchedIsAdmin.value = detail?.isAdmin ?: false
    }
    // Live links are not fetched for Grand Prix workouts.
    LaunchedEffect(route.workout.id) {
        if (route.workout.isGrandPrix) return@LaunchedEffect
        // A failed fetch passes null to LiveEventLinks.of.
        val open = runCatching { env.client.fetchLiveOpen(route.workout.id) }.getOrNull()
        liveLinks.value = LiveEventLinks.of(open)
    }
    // The board is set before the history fetch starts, since both run in turn in this one effect.
    // A not-found SyncError hides the board, while any other failure shows Failed. A missing
    // history or a history with no attempts also gives Failed.
    LaunchedEffect(route.workout.id) {
        // Grand Prix boards are hidden without a fetch.
        board.value = when {
            route.workout.isGrandPrix -> LeaderboardState.Hidden
            else -> {
                val r = runCatching { env.client.fetchClubLeaderboard(route.club.id, route.workout.id) }
                r.fold(
                    onSuccess = { LeaderboardState.Loaded(it) },
                    onFailure = { e ->
                        if (e is SyncError && e.isNotFound) LeaderboardState.Hidden else LeaderboardState.Failed()
                    },
                )
            }
        }
        val history = runCatching { env.client.fetchClubWorkoutHistory(route.club.id, route.workout.id) }
            .getOrNull()
        attempts.value = history?.attempts?.let { AttemptsState.Loaded(it) } ?: AttemptsState.Failed
    }
    // The series comes from the route; when it is absent, it is matched by
    // the workout's seriesId from a club-series fetch.
    LaunchedEffect(route.workout.id) {
        // The series id comes from the route's series, else from the workout, and the effect stops
        // when neither has one. The series is fetched only when the route did not bring it.
        val sid = route.series?.id ?: route.workout.seriesId ?: return@LaunchedEffect
        if (series.value == null) {
            val all = runCatching { env.client.fetchClubSeries(route.club.id) }
                .getOrNull()
            series.value = all?.firstOrNull { it.id == sid }
        }
        // Load the club's workouts when the route carries none.
        if (siblings.value.isEmpty()) {
            // Filled only when the route brought no siblings, with the whole fetched club list
            // stored as it comes; a failure stores an empty list.
            siblings.value = (runCatching { env.client.fetchClubWorkouts(route.club.id) }
                .getOrNull() ?: emptyList())
        }
    }
    AppBackButton(title = "", onBack = back) {
        BarMenu(label = "More") { close ->
            ClubMenuItem(linkState.value.label, enabled = linkState.value != LinkState.Copying) {
                // copyLink moves the label through Copying, then Copied or Failed, and the item
                // stays disabled while the state is Copying.
                copyLink(scope, linkState, clipboard, env, route.workout)
            }
            if (isAdmin) {
                MenuDivider()
                ClubMenuItem("Workout settings") {
                    openSettings(close, onPush, route.club, route.workout, route)
                }
                // Grand Prix workouts can't be edited here.
                if (!route.workout.isGrandPrix) {
                    ClubMenuItem("Edit workout", enabled = !runner.busy) {
                        editWorkout(close, env, route.club, route.workout, onReplaceTop, route)
                    }
                }
            }
        }
    }
    // The PB lookup uses the workout's own erg type when it has one and the user's current erg
    // otherwise. Opening a neighbour pushes a copy of this route that carries the series and
    // siblings already held, so the next page need not fetch them again.
    ClubWorkoutView(
        clubId = route.club.id,
        workout = route.workout,
        board = board.value,
        attempts = attempts.value,
        // Route context wins; otherwise the club's own name and colour.
        clubName = route.context.name ?: route.club.name,
        clubColour = route.context.colour ?: route.club.brandColour,
        clubHasImage = route.club.hasImage,
        memberCount = route.context.memberCount ?: route.club.memberCount,
        pb5kSeconds = env.pb5kSeconds(route.workout.ergType ?: env.currentErg()),
        onOpenBoard = { pushWorkoutRoute(onPush, route.club, route.workout) },
        series = series.value,
        seriesWorkouts = siblings.value,
        isAdmin = isAdmin,
        myName = env.myName(),
        ownResults = ownResults,
        timeZone = route.context.timeZone,
        clubErgType = route.context.ergType,
        currentErg = env.currentErg(),
        onStart = env.onStartWorkout,
        onOpenNeighbour = { side -> workoutSelected(onPush, route, series, siblings, side) },
        onOpenSeries = { s -> seriesSelected(onPush, route.club, route, siblings, s) },
        onLoadOwnResult = loadOwn,
        liveLinks = liveLinks.value,
        onWatchLive = { text -> shareText(scope, env, text) },
    )
    ClubWorkoutEditorQuestion(editor)
    AdminRunnerChrome(runner, subject = route.context.name ?: route.club.name)
}

@Composable
private fun BoardPage(
    route: ClubRoute.Board,
    env: ClubsEnvironment,
    back: () -> Unit,
) {
    // Unlike WorkoutPage, every failure here, a not-found one included, shows Failed.
    var board by remember(route.workout.id) { mutableStateOf<LeaderboardState>(LeaderboardState.Loading) }
    LaunchedEffect(route.workout.id) {
        board = runCatching {
            env.client.fetchClubLeaderboard(route.club.id, route.workout.id)
        }.fold(
            onSuccess = { LeaderboardState.Loaded(board = it) },
            onFailure = { LeaderboardState.Failed() },
        )
    }
    AppBackButton("", back)
    ClubWorkoutLeaderboardView(
        workout = route.workout,
        state = board,
        clubName = route.club.name,
        memberCount = route.club.memberCount,
        pb5kSeconds = env.pb5kSeconds(route.workout.ergType ?: env.currentErg()),
        clubId = route.club.id,
        client = env.client,
    )
}

/** Board for one series, with the back button and the series admin menu. */
@Composable
private fun SeriesPage(
    route: ClubRoute.Series,
    env: ClubsEnvironment,
    onPush: (ClubRoute) -> Unit,
    back: () -> Unit,
) {
    val club = route.club
    // The board holder is keyed on the series id. The workouts start from the list the route
    // carried.
    val board = remember(route.series.id) {
        mutableStateOf<SeriesBoardState>(SeriesBoardState.Loading)
    }
    val workouts = remember(route.series.id) { mutableStateOf(route.workouts) }
    val (own, loadOwn) = rememberOwnResults(club.id, env.client)

    LaunchedEffect(route.series.id) {
        // The loaded state keeps both the rows and the series summary from the board response; a
        // failure sets Failed.
        val fetched = runCatching { env.client.fetchSeriesBoard(club.id, route.series.id) }.getOrNull()
        board.value = fetched?.let {
            SeriesBoardState.Loaded(rows = it.rows, series = it.series)
        } ?: SeriesBoardState.Failed
        // The club's workouts are only fetched when the route didn't bring any.
        if (workouts.value.isEmpty()) {
            // Fetched only when the route carried no workouts; a failed fetch stores an empty
            // list.
            workouts.value = runCatching { env.client.fetchClubWorkouts(club.id) }.getOrDefault(emptyList())
        }
    }

    // Prefers the series summary from the loaded board over the route's, so the settings route and
    // the opened workouts use the fresher copy.
    val series = board.value.series ?: route.series
    AppBackButton(
        "",
        onBack = back,
        trailing = if (route.context.isAdmin) {
            {
                // Only shown when the route context marks the viewer as an admin.
                BarMenu("More") { close ->
                    ClubMenuItem(
                        title = "Series settings",
                        onClick = {
                            seriesPageOpenAdmin(close, onPush, club, series, route, workouts)
                        },
                    )
                }
            }
        } else null,
    )

    ClubSeriesView(
        series = route.series,
        state = board.value,
        workouts = workouts.value,
        ownResults = own,
        clubName = route.context.name ?: club.name,
        clubColour = route.context.colour ?: club.brandColour,
        timeZone = route.context.timeZone,
        pb5kSeconds = env.pb5kSeconds(env.currentErg()),
        isAdmin = route.context.isAdmin,
        onOpenWorkout = { workout -> seriesPageOpenWorkout(onPush, club, route, series, workouts, workout) },
        onLoadOwnResult = loadOwn,
    )
}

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

/**
 * Closes the menu first, then pushes the admin route with the workouts held at that moment.
 */
private fun seriesPageOpenAdmin(
    close: () -> Unit,
    onPush: (ClubRoute) -> Unit,
    club: ClubSummary,
    series: SeriesSummary,
    route: ClubRoute.Series,
    workouts: MutableState<List<ClubWorkoutItem>>
) {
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
    // Example: of five club workouts, two have an entry in this series, so the workout route gets
    // only those two as siblings and neighbour navigation stays in the series.
    onPush(ClubRoute.Workout(
        club,
        workout,
        route.context,
        series,
        seriesPageWorkouts(workouts).filter { it.entry(route.series.id) != null }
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
    // The confirm and editing flags are not keyed, so they last as long as this page stays drawn.
    val club = route.club
    val runner = rememberAdminRunner()
    val confirmDelete = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf(false) }
    // The summary saved from the details sheet is keyed on the series id, so reopening the sheet
    // shows the last saved name rather than the route's.
    val saved = remember(route.series.id) { mutableStateOf<SeriesSummary?>(null) }
    val refreshKey = remember { mutableStateOf(0) }

    AppBackButton("", back) {
        BarMenu(label = "Manage this series") { action -> adminSeriesMenuAction(runner, env, club, route, onPop, editing, confirmDelete, action) }
    }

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

    // refreshKey is bumped after a details save. A workout created by the host comes back in
    // route.created, and onCreatedHandled clears it from the route so it is handed over once.
    ClubSeriesAdminPage(
        clubId = club.id,
        clubName = club.name,
        series = route.series,
        workouts = route.workouts,
        clubColour = route.context.colour ?: club.brandColour,
        client = env.client,
        runner = runner,
        timeZone = route.context.timeZone,
        refreshKey = adminSeriesRefreshKey(refreshKey),
        onCreateWorkout = { erg -> adminSeriesSelectErg(env, onReplaceTop, club, route, erg) },
        created = route.created,
        onCreatedHandled = { adminSeriesDone(onReplaceTop, route) },
        myTemplates = env.myTemplates
    )

    // The sheet starts from the last saved summary, or the route's when nothing has been saved
    // yet.
    if (adminSeriesEditingDetails(editing)) {
        SeriesDetailsSheet(
            club.id,
            adminSeriesSaved(saved) ?: route.series,
            env.client,
            { setAdminSeriesEditingDetails(editing, false) },
            { updated ->
                setAdminSeriesSaved(saved, updated)
                // For example, a key of 0 becomes 1, and the admin page reloads with the new
                // details.
                setAdminSeriesRefreshKey(refreshKey, adminSeriesRefreshKey(refreshKey) + 1)
            }
        )
    }
}

// Admin series helpers: the admin series menu items and the click actions of the admin series page.

// Items of the admin series bar menu; close dismisses the menu before each action.
@Composable
private fun adminSeriesMenuAction(runner: AdminRunner, env: ClubsEnvironment, club: ClubSummary, route: ClubRoute.AdminSeries, onPop: () -> Unit, editingDetails: MutableState<Boolean>, confirmsDelete: MutableState<Boolean>, close: () -> Unit) {
    ClubMenuItem(title = "Name and description", enabled = !runner.busy) {
        close()
        editingDetails.value = true
    }
    ClubMenuItem(title = "Archive series", enabled = !runner.busy) {
        close()
        runner.run(
            { archiveSeries(env, club, route) },
            { popAfterArchive(onPop) },
        )
    }
    // A series with results shows its refusal reason in the item title and is disabled; the item
    // is marked destructive only when the delete is allowed.
    ClubMenuItem(
        title = if (route.series.canDelete) "Delete series" else "Delete series — Has results — archive instead",
        destructive = route.series.canDelete,
        enabled = route.series.canDelete && !runner.busy,
    ) {
        close()
        confirmsDelete.value = true
    }
}

// Confirmed deletion: hides the confirmation, then deletes the series and leaves the page.
private fun adminSeriesConfirmDelete(runner: AdminRunner, confirmsDelete: MutableState<Boolean>, env: ClubsEnvironment, club: ClubSummary, route: ClubRoute.AdminSeries, onPop: () -> Unit) {
    confirmsDelete.value = false
    runner.run(
        { deleteSeries(env, club, route) },
        { popAfterDelete(onPop) },
    )
}

/**
 * Stores the created workout in a copy of the top route, so it survives recomposition until it is
 * handled; null clears it.
 */
private fun replaceWorkout(onReplaceTop: (ClubRoute) -> Unit, route: ClubRoute.AdminSeries, workout: ClubWorkoutItem?) {
    onReplaceTop(route.copy(created = workout))
}

/**
 * The host creates the workout on the chosen erg; its callback puts the new workout into the route
 * for ClubSeriesAdminPage to pick up.
 */
private fun adminSeriesSelectErg(env: ClubsEnvironment, onReplaceTop: (ClubRoute) -> Unit, club: ClubSummary, route: ClubRoute.AdminSeries, ergType: ErgType) = env.onCreateClubWorkout(club, ergType) { workout ->
    replaceWorkout(onReplaceTop, route, workout)
}

private fun adminSeriesDone(onReplaceTop: (ClubRoute) -> Unit, route: ClubRoute.AdminSeries) = replaceWorkout(onReplaceTop, route, null)

/**
 * The server delete comes first, so if it throws, the removed list is left unchanged.
 */
private suspend fun removeWorkoutAction(
    environment: ClubsEnvironment,
    summary: ClubSummary,
    item: ClubWorkoutItem,
    removed: MutableState<List<ClubWorkoutItem>>,
) {
    // Example: with removed holding A and B, removing A again gives B then A, so there is one
    // entry per id.
    environment.client.deleteClubWorkout(summary.id, item.id)
    // Keep a single entry per workout id, with the removed one last.
    removed.value = removed.value.filterNot { it.id == item.id } + item
}

private suspend fun restoreWorkoutAction(
    environment: ClubsEnvironment,
    summary: ClubSummary,
    item: ClubWorkoutItem,
    state: MutableState<ClubDetailState>,
    removed: MutableState<List<ClubWorkoutItem>>,
) {
    // The restored workout from the server is merged back into the loaded list with reinserting,
    // which happens only when the state is Loaded; a Failed state changes only the removed list.
    val back = environment.client.restoreClubWorkout(summary.id, item.id)
    (state.value as? ClubDetailState.Loaded)?.let { loaded ->
        state.value = loaded.copy(workouts = reinserting(back, loaded.workouts))
    }
    removed.value = removed.value.filterNot { it.id == item.id }
}

private suspend fun leaveClub(environment: ClubsEnvironment, summary: ClubSummary) {
    environment.client.leaveClub(summary.id)
}

/**
 * Archives by calling setSeriesArchived with true; the runner's follow-up then pops this page.
 */
private suspend fun archiveSeries(
    environment: ClubsEnvironment,
    summary: ClubSummary,
    series: ClubRoute.AdminSeries,
) {
    environment.client.setSeriesArchived(summary.id, series.series.id, true)
}

private suspend fun deleteSeries(
    environment: ClubsEnvironment,
    summary: ClubSummary,
    series: ClubRoute.AdminSeries,
) {
    environment.client.deleteSeries(summary.id, series.series.id)
}

private suspend fun popAfterArchive(onPop: () -> Unit) {
    onPop()
}

private suspend fun popAfterDelete(onPop: () -> Unit) {
    onPop()
}

/**
 * Fetches the club leaderboard for the workout and caches the current
 * user's entry, if any. A failed fetch leaves the
 * cache untouched.
 */
private suspend fun rememberOwnResultsLoad(
    client: SyncClient,
    clubId: UUID,
    id: UUID,
    results: SnapshotStateMap<UUID, LeaderEntry>,
) {
    // A failed fetch returns before anything is stored. The id stays in the caller's asked set, so
    // it is not fetched again.
    val entries = runCatching {
        client.fetchClubLeaderboard(clubId, id)
    }.getOrNull() ?: return
    // Only the viewer's own entry is cached. A board with no such entry stores nothing, so the map
    // has no key for that workout.
    entries.firstOrNull { it.isMe }?.let { results[id] = it }
}

/**
 * Fetches the workout's link and copies it to the clipboard. A failed
 * fetch sets `LinkState.Failed`, a copied link sets `LinkState.Copied`.
 */
private fun copyLink(
    scope: CoroutineScope,
    linkState: MutableState<LinkState>,
    clipboard: ClipboardManager,
    env: ClubsEnvironment,
    workout: ClubWorkoutItem,
) {
    // Set before the launch so the menu item is disabled at once, before the first suspension
    // point.
    linkState.value = LinkState.Copying
    scope.launch {
        val url = runCatching { env.client.clubWorkoutLink(workout.id) }.getOrNull()?.url
        // A failed fetch or a link with a null url both give Failed; the clipboard is written only
        // on success.
        linkState.value =
            if (url == null) {
                LinkState.Failed
            } else {
                clipboard.setText(AnnotatedString(url))
                LinkState.Copied
            }
    }
}

/** Fetches the web link for the path and opens it; failures are ignored. */
private fun shareText(scope: CoroutineScope, env: ClubsEnvironment, path: String) {
    // The path is turned into a web link on the server and opened through the host's onOpenUrl.
    scope.launch {
        runCatching { env.client.webLink(path) }
            .onSuccess { link -> env.onOpenUrl(link) }
    }
}

/** Shares the workout template with the club, then bumps the reload counter by one. */
private fun copyTemplate(
    runner: AdminRunner,
    env: ClubsEnvironment,
    club: ClubSummary,
    reloads: MutableState<Int>,
    template: WorkoutTemplate,
) {
    runner.run(
        {
            env.client.shareWorkoutToClub(club.id, template.id)
        },
        {
            // The follow-up reads the token and writes it back one higher, which restarts the load
            // effect in ManageWorkoutsPage.
            val seen = reloads.value
            reloads.value = seen + 1
        },
    )
}

/** A new club workout on the route's erg, else the club's; the list reloads once it exists. */
private fun openNewWorkout(env: ClubsEnvironment, club: ClubSummary, route: ClubRoute.ManageWorkouts, reloads: MutableState<Int>) {
    // The route context's erg type wins over the club's; the callback bumps the token so the list
    // reloads.
    env.onCreateClubWorkout(club, route.context.ergType ?: club.ergType) { reloads.value += 1 }
}

/**
 * Pushed without overWorkout, so removing the workout from its settings pops once, back to this
 * list.
 */
private fun openWorkout(onPush: (ClubRoute) -> Unit, club: ClubSummary, route: ClubRoute.ManageWorkouts, item: ClubWorkoutItem) {
    onPush(ClubRoute.WorkoutSettings(club, item, route.context))
}

/** The saved workout replaces the one shown, and the edit is cleared. */
private fun editSaved(onReplaceTop: (ClubRoute) -> Unit, route: ClubRoute.Workout, updated: ClubWorkoutItem) {
    onReplaceTop(route.copy(workout = updated, edited = null))
}

private fun editCancelled(onReplaceTop: (ClubRoute) -> Unit, route: ClubRoute.Workout) {
    onReplaceTop(route.copy(edited = null))
}

/**
 * overWorkout is true here, so removing the workout pops both the settings and the workout page.
 */
private fun openSettings(close: () -> Unit, onPush: (ClubRoute) -> Unit, club: ClubSummary, workout: ClubWorkoutItem, route: ClubRoute.Workout) {
    close()
    onPush(ClubRoute.WorkoutSettings(club, workout, route.context, overWorkout = true))
}

/** Hands the workout to the host's editor; the edited template comes back on this page. */
private fun editWorkout(close: () -> Unit, env: ClubsEnvironment, club: ClubSummary, workout: ClubWorkoutItem, onReplaceTop: (ClubRoute) -> Unit, route: ClubRoute.Workout) {
    close()
    env.onEditClubWorkout(club, workout.asTemplate()) { edited -> onReplaceTop(route.copy(edited = edited)) }
}

/**
 * Opens the standalone leaderboard route for the workout.
 */
private fun pushWorkoutRoute(onPush: (ClubRoute) -> Unit, club: ClubSummary, workout: ClubWorkoutItem) {
    onPush(ClubRoute.Board(club, workout))
}

/**
 * Pushes a copy of the workout route for the neighbour, carrying the series and siblings held now
 * and no edited template.
 */
private fun workoutSelected(
    onPush: (ClubRoute) -> Unit,
    route: ClubRoute.Workout,
    series: MutableState<SeriesSummary?>,
    siblings: MutableState<List<ClubWorkoutItem>>,
    side: ClubWorkoutItem,
) {
    // Clearing edited keeps a template being edited on this workout from being handed to the
    // neighbour's editor.
    onPush(route.copy(workout = side, series = series.value, seriesWorkouts = siblings.value, edited = null))
}

/** Only the siblings that are scheduled in the chosen series go along. */
private fun seriesSelected(
    onPush: (ClubRoute) -> Unit,
    club: ClubSummary,
    route: ClubRoute.Workout,
    siblings: MutableState<List<ClubWorkoutItem>>,
    s: SeriesSummary,
) {
    onPush(ClubRoute.Series(club, s, route.context, siblings.value.filter { it.entry(s.id) != null }))
}

/**
 * Plain read and write wrappers around the holders of AdminSeriesPage; they add no logic.
 */
private fun adminSeriesConfirmsDelete(state: MutableState<Boolean>): Boolean = state.value
private fun setAdminSeriesConfirmsDelete(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun adminSeriesEditingDetails(state: MutableState<Boolean>): Boolean = state.value
private fun setAdminSeriesEditingDetails(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun adminSeriesSaved(state: MutableState<SeriesSummary?>): SeriesSummary? = state.value
private fun setAdminSeriesSaved(state: MutableState<SeriesSummary?>, summary: SeriesSummary) {
    state.value = summary
}
private fun adminSeriesRefreshKey(state: MutableState<Int>): Int = state.value
private fun setAdminSeriesRefreshKey(state: MutableState<Int>, value: Int) {
    state.value = value
}
