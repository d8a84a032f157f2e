package app.zenmerex.android.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import app.zenmerex.android.domain.ClubLink
import app.zenmerex.android.domain.EffortAdjustment
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.sync.ClubCodeLink
import app.zenmerex.android.sync.ClubInviteLink
import app.zenmerex.android.sync.ClubSummary
import app.zenmerex.android.sync.ClubWorkoutLink
import app.zenmerex.android.sync.SyncError
import app.zenmerex.android.sync.isNotFound
import app.zenmerex.android.ui.builder.BuilderView
import app.zenmerex.android.ui.clubs.ClubCodeDoor
import app.zenmerex.android.ui.clubs.ClubInviteDoor
import app.zenmerex.android.ui.clubs.ClubStackPage
import app.zenmerex.android.ui.clubs.ClubWorkoutDoor
import app.zenmerex.android.ui.clubs.ClubsEnvironment
import app.zenmerex.android.ui.clubs.ClubsView
import app.zenmerex.android.ui.clubs.CodeDoor
import app.zenmerex.android.ui.clubs.DoorState
import app.zenmerex.android.ui.clubs.JoinClubSheet
import app.zenmerex.android.ui.shared.AppBackButton
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.EmptyStateView
import app.zenmerex.android.ui.shared.Spinner
import app.zenmerex.android.ui.shared.appGround
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.WifiOff
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * The Clubs model for [scope]. The root holds it (refreshAllTabs refreshes it); it refreshes once
 * when created.
 */
@Composable
internal fun rememberClubsTabModel(scope: RealmScope): ClubsTabModel {
    val model = remember(scope) { ClubsTabModel(scope.client, scope.credentials, scope.pendingAsks, scope.coroutineScope) }
    LaunchedEffect(model) { model.refresh() }
    return model
}

/** The clubs-tab door an opened https link leads to (`/c/<code>`, `/join/<token>`, `/cw/<uuid>` on the realm's host), or null. */
internal fun clubLinkRoute(url: String, scope: RealmScope): ClubRoute? =
    ClubLink.parse(url, scope.credentials.backendURL)?.let(::clubRouteOf)

private fun clubRouteOf(link: ClubLink): ClubRoute = when (link) {
    is ClubLink.Club -> ClubRoute.Code(link.code)
    is ClubLink.Invite -> ClubRoute.Invite(link.token)
    is ClubLink.Workout -> ClubRoute.WorkoutLink(link.id)
}

/** What a door shows for a failed call: the server's own words when it sent some, else [fallback]. */
internal fun failureText(error: Throwable, fallback: String): String =
    (error as? SyncError)?.serverDetail ?: fallback

/**
 * Opens the club [clubId] in place of the door on top: the club's page, and over it the workout
 * [workoutId] when given. The clubs list is reloaded first so it shows the new membership; a club
 * that can't be read leaves the door as it is.
 */
internal suspend fun enterClub(
    scope: RealmScope,
    model: ClubsTabModel,
    clubId: UUID,
    workoutId: UUID? = null,
    onReplaceTop: (List<ClubRoute>) -> Unit,
) {
    model.refresh().join()
    val club = model.state.value.clubs.firstOrNull { it.id == clubId }
        ?: runCatching { scope.client.fetchMyClubs().firstOrNull { it.id == clubId } }.getOrNull()
        ?: return
    val workout = workoutId?.let { id ->
        runCatching { scope.client.fetchClubWorkouts(clubId).firstOrNull { it.id == id } }.getOrNull()
    }
    val detail = ClubRoute.Page(app.zenmerex.android.ui.clubs.ClubRoute.Detail(club))
    onReplaceTop(listOfNotNull(detail, workout?.let { ClubRoute.Page(app.zenmerex.android.ui.clubs.ClubRoute.Workout(club, it)) }))
}

/**
 * The Clubs tab: the clubs list, the stack of club pages over it (club, members, activity,
 * workout, board, series and the admin pages), the join sheet and the doors a club link opens
 * (club code, invite, club workout). System back closes the top page.
 */
@Composable
internal fun ClubsTab(
    /** The realm the tab works on (its sync client, credentials and profile). */
    scope: RealmScope,
    /** The model from [rememberClubsTabModel]; the root refreshes it with the other tabs. */
    model: ClubsTabModel,
    /** Opens the sign-in sheet (from the signed-out list and the doors). */
    onSignIn: () -> Unit,
    /** Starts a club workout, with the chosen effort, in the live session. */
    onStartWorkout: (WorkoutTemplate, EffortAdjustment) -> Unit,
    /** A door to open from an incoming link (see [clubLinkRoute]); null when there is none. */
    incoming: ClubRoute? = null,
    /** Called once [incoming] is on the stack, so the root can clear it. */
    onIncomingHandled: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val state by model.state.collectAsState()
    var stack by remember(scope) { mutableStateOf<List<ClubRoute>>(emptyList()) }
    var joining by remember { mutableStateOf(false) }
    var authoring by remember(scope) { mutableStateOf<ClubAuthoring?>(null) }
    val uriHandler = LocalUriHandler.current
    val push = { route: ClubRoute -> stack = stack + route }
    // Back from a door, or back to the list, reloads the list, so an ask sent there shows as
    // pending and a club renamed or recoloured on its pages shows as the server holds it.
    val pop = {
        if (stack.lastOrNull() !is ClubRoute.Page || stack.size == 1) model.refresh()
        stack = stack.dropLast(1)
    }
    val replaceTop = { routes: List<ClubRoute> -> stack = stack.dropLast(1) + routes }

    LaunchedEffect(incoming) {
        if (incoming != null) {
            stack = stack + incoming
            onIncomingHandled()
        }
    }

    val env = remember(scope, onStartWorkout) {
        ClubsEnvironment(
            client = scope.client,
            pb5kSeconds = { scope.profile.pb5kSeconds(it) },
            currentErg = { scope.profile.currentErgType },
            onStartWorkout = onStartWorkout,
            onOpenUrl = { url -> runCatching { uriHandler.openUri(url) } },
            myTemplates = { scope.templates.fetchAll() },
            onCreateClubWorkout = { club, erg, onCreated -> authoring = ClubAuthoring(club, erg, onCreated) },
            onEditClubWorkout = { club, plan, onSaved -> authoring = ClubAuthoring(club, plan = plan, onSaved = onSaved) },
        )
    }

    BackHandler(enabled = stack.isNotEmpty() && authoring == null, onBack = pop)

    val open = authoring
    if (open != null) {
        ClubAuthoringPage(scope, open, onClose = { authoring = null })
    } else when (val top = stack.lastOrNull()) {
        null -> ClubsView(
            state = state,
            isSignedIn = scope.credentials.isSignedIn,
            modifier = modifier,
            onOpenClub = { id -> state.clubs.firstOrNull { it.id == id }?.let { push(ClubRoute.Page(app.zenmerex.android.ui.clubs.ClubRoute.Detail(it))) } },
            onJoin = { joining = true },
            onSignIn = onSignIn,
        )
        is ClubRoute.Page -> ClubStackPage(
            route = top.route,
            env = env,
            onPush = { push(ClubRoute.Page(it)) },
            onPop = pop,
            onLeft = {
                stack = emptyList()
                model.refresh()
            },
            modifier = modifier,
            onReplaceTop = { replaceTop(listOf(ClubRoute.Page(it))) },
        )
        is ClubRoute.Code -> DoorPage(pop, modifier) { CodeDoorPage(scope, model, top.code, onSignIn, replaceTop) }
        is ClubRoute.Invite -> DoorPage(pop, modifier) { InviteDoorPage(scope, model, top.token, onSignIn, replaceTop) }
        is ClubRoute.WorkoutLink -> DoorPage(pop, modifier) { WorkoutDoorPage(scope, model, top.workoutId, onSignIn, replaceTop) }
    }

    if (joining) {
        JoinClubSheet(
            backendUrl = scope.credentials.backendURL,
            onOpen = { link -> push(clubRouteOf(link)) },
            onDismiss = { joining = false },
        )
    }
}

/** A door under a back bar. */
@Composable
private fun DoorPage(onBack: () -> Unit, modifier: Modifier, content: @Composable () -> Unit) {
    Column(modifier.fillMaxSize().appGround()) {
        AppBackButton(title = "", onBack = onBack)
        content()
    }
}

/** The door of a club code: the club it names, with Join / Ask to join. */
@Composable
private fun CodeDoorPage(
    scope: RealmScope,
    model: ClubsTabModel,
    code: String,
    onSignIn: () -> Unit,
    onReplaceTop: (List<ClubRoute>) -> Unit,
) {
    val busy = remember(code) { mutableStateOf(false) }
    val failure = remember(code) { mutableStateOf<String?>(null) }
    val asked = remember(code) { mutableStateOf(false) }
    var loads by remember(code) { mutableIntStateOf(0) }
    var door by remember(code) { mutableStateOf<DoorState<CodeDoor>>(DoorState.Loading) }
    val work = rememberCoroutineScope()
    LaunchedEffect(code, loads, scope.credentials.isSignedIn) {
        door = loadDoor(scope) {
            runCatching { CodeDoor.Club(scope.client.fetchClubCodeLink(code)) as CodeDoor }
                .recover { if ((it as? SyncError)?.isNotFound == true) CodeDoor.Unknown else throw it }
                .getOrThrow()
        }
        val link = ((door as? DoorState.Loaded)?.value as? CodeDoor.Club)?.link
        if (link?.membership == "member") enterClub(scope, model, link.clubId, onReplaceTop = onReplaceTop)
    }
    ClubCodeDoor(
        state = door,
        asked = asked.value,
        busy = busy.value,
        failure = failure.value,
        onSignIn = onSignIn,
        onAsk = { work.launch { joinCodeDoor(busy, failure, scope, code, model, onReplaceTop, asked) } },
        onRetry = { loads++ },
    )
}

/** The door of an invite link: the club and who invited, with Join. */
@Composable
private fun InviteDoorPage(
    scope: RealmScope,
    model: ClubsTabModel,
    token: String,
    onSignIn: () -> Unit,
    onReplaceTop: (List<ClubRoute>) -> Unit,
) {
    val busy = remember(token) { mutableStateOf(false) }
    val failure = remember(token) { mutableStateOf<String?>(null) }
    val attempt = remember(token) { mutableStateOf(0) }
    var loads by remember(token) { mutableIntStateOf(0) }
    var door by remember(token) { mutableStateOf<DoorState<ClubInviteLink>>(DoorState.Loading) }
    val work = rememberCoroutineScope()
    LaunchedEffect(token, loads, scope.credentials.isSignedIn) {
        door = loadDoor(scope) { scope.client.fetchClubInviteLink(token) }
        val invite = (door as? DoorState.Loaded)?.value
        val clubId = invite?.clubId
        if (invite?.alreadyAMember == true && clubId != null) enterClub(scope, model, clubId, onReplaceTop = onReplaceTop)
    }
    ClubInviteDoor(
        state = door,
        busy = busy.value,
        failure = failure.value,
        onSignIn = onSignIn,
        onJoin = { work.launch { joinClub(busy, failure, scope, token, model, onReplaceTop, attempt) } },
        onRetry = { loads++ },
    )
}

/** The door of a club-workout link: the club and the workout, with Join / Ask to join. */
@Composable
private fun WorkoutDoorPage(
    scope: RealmScope,
    model: ClubsTabModel,
    workoutId: UUID,
    onSignIn: () -> Unit,
    onReplaceTop: (List<ClubRoute>) -> Unit,
) {
    val busy = remember(workoutId) { mutableStateOf(false) }
    val failure = remember(workoutId) { mutableStateOf<String?>(null) }
    val asked = remember(workoutId) { mutableStateOf(false) }
    var loads by remember(workoutId) { mutableIntStateOf(0) }
    var door by remember(workoutId) { mutableStateOf<DoorState<ClubWorkoutLink>>(DoorState.Loading) }
    val work = rememberCoroutineScope()
    LaunchedEffect(workoutId, loads, scope.credentials.isSignedIn) {
        door = loadDoor(scope) { scope.client.clubWorkoutLink(workoutId) }
        val link = (door as? DoorState.Loaded)?.value
        if (link?.isMember == true) enterClub(scope, model, link.clubId, workoutId, onReplaceTop)
    }
    when (val shown = door) {
        is DoorState.Loaded -> ClubWorkoutDoor(
            link = shown.value,
            asked = asked.value,
            busy = busy.value,
            failure = failure.value,
            onAsk = { work.launch { askToJoinWorkout(busy, failure, scope, shown.value, model, workoutId, onReplaceTop, asked) } },
        )
        DoorState.Loading -> Box(Modifier.fillMaxWidth().padding(top = AppTheme.Spacing.xl), contentAlignment = Alignment.Center) { Spinner() }
        DoorState.SignedOut -> ClubCodeDoor(state = DoorState.SignedOut, onSignIn = onSignIn)
        DoorState.Failed -> EmptyStateView(
            icon = Lucide.WifiOff,
            title = "Couldn\u2019t open this club workout",
            message = "Check your connection and try again.",
            modifier = Modifier.fillMaxWidth().padding(vertical = AppTheme.Spacing.lg),
        ) { AppButton("Try again", onClick = { loads++ }) }
    }
}

/** A door's load: signed out without an account, else the value [load] reads, or Failed. */
private suspend fun <T> loadDoor(scope: RealmScope, load: suspend () -> T): DoorState<T> =
    if (!scope.credentials.isSignedIn) {
        DoorState.SignedOut
    } else {
        runCatching { load() }.fold({ DoorState.Loaded(it) }, { DoorState.Failed })
    }

/**
 * The builder over the tab for a club workout: a new one for [ClubAuthoring.club] (created there
 * when saved), or [ClubAuthoring.plan] being edited (handed back to [ClubAuthoring.onSaved]).
 */
@Composable
private fun ClubAuthoringPage(scope: RealmScope, authoring: ClubAuthoring, onClose: () -> Unit) {
    val erg = authoring.erg ?: authoring.club.ergType ?: scope.profile.currentErgType
    val initial = remember(authoring) {
        val now = java.time.Instant.now()
        authoring.plan ?: WorkoutTemplate(id = UUID.randomUUID(), title = "New Workout", blocks = emptyList(), createdAt = now, updatedAt = now, ergType = erg)
    }
    BackHandler(onBack = onClose)
    BuilderView(
        initial = initial,
        onSave = { saved ->
            onClose()
            val onSaved = authoring.onSaved
            if (onSaved != null) onSaved(saved) else scope.coroutineScope.launch { submitClubAuthoring(scope, authoring, saved) }
        },
        onCancel = onClose,
        pb5kSeconds = scope.profile.pb5kSeconds(erg),
        display = scope.profile.metricDisplay,
    )
}
