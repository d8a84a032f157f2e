package app.zenmerex.android.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.PowerProfileWindow
import app.zenmerex.android.sync.PowerProfile
import app.zenmerex.android.sync.RecordBoardRow
import app.zenmerex.android.sync.SessionBests
import app.zenmerex.android.ui.comparison.RecordDetailState
import app.zenmerex.android.ui.comparison.RecordView
import app.zenmerex.android.ui.comparison.RecordsBoard
import app.zenmerex.android.ui.comparison.RecordsState
import app.zenmerex.android.ui.comparison.ShapesView
import app.zenmerex.android.ui.profile.PowerProfileCard
import app.zenmerex.android.ui.profile.PowerProfileState
import app.zenmerex.android.ui.profile.PowerProfileView
import app.zenmerex.android.ui.profile.SessionNewBestsSection
import app.zenmerex.android.ui.profile.StrengthsView
import app.zenmerex.android.ui.shared.AppBackButton
import app.zenmerex.android.ui.shared.appGround
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * The Benchmarks model of the You page for [scope], cache-first from the realm's shapes cache.
 * The root holds it (refreshAllTabs refreshes it); it refreshes once when created.
 */
@Composable
internal fun rememberBenchmarksTabModel(scope: RealmScope): BenchmarksTabModel {
    val context = LocalContext.current.applicationContext
    val model = remember(scope) {
        BenchmarksTabModel(
            client = scope.client,
            credentials = scope.credentials,
            scope = scope.coroutineScope,
            cachedShapes = { account -> RemoteCaches.shapes(context, scope.realm, account) },
            cacheShapes = { account, shapes -> RemoteCaches.storeShapes(context, scope.realm, account, shapes) },
        )
    }
    LaunchedEffect(model) { model.refresh() }
    return model
}

/** A screen opened over the You page. */
internal sealed interface YouScreen {
    /** One page of the comparison stack (shape, head-to-head, piece picker). */
    data class Compare(val route: ComparisonRoute) : YouScreen

    data class Record(val row: RecordBoardRow) : YouScreen

    data class Profile(val erg: ErgType) : YouScreen

    data class Strengths(val profile: PowerProfile) : YouScreen
}

/**
 * The You tab: the You page with its boards (power profile card, benchmarks, records) and the
 * screens they open over it (shape, head-to-head, piece picker, record, power profile, strengths);
 * system back closes the top one.
 */
@Composable
internal fun YouTab(
    /** The realm the boards read from (its sync client, credentials and profile). */
    scope: RealmScope,
    /** The model from [rememberBenchmarksTabModel]. */
    benchmarks: BenchmarksTabModel,
    /** Opens a session of the log by its id (from a piece or a record effort). */
    onOpenSession: (String) -> Unit,
    modifier: Modifier = Modifier,
    /** A screen to open from another tab (a session's shape or power profile); null when there is none. */
    incoming: YouScreen? = null,
    /** Called once [incoming] is on the stack, so the root can clear it. */
    onIncomingHandled: () -> Unit = {},
    /** The You page, given the boards to show under its header: SettingsTab(settings, SettingsPage.You, …, youBoards = boards). */
    page: @Composable (boards: @Composable () -> Unit) -> Unit,
) {
    var stack by remember(scope) { mutableStateOf<List<YouScreen>>(emptyList()) }
    val push = { screen: YouScreen -> stack = stack + screen }
    val pop = { stack = stack.dropLast(1) }
    LaunchedEffect(incoming) {
        if (incoming != null) {
            push(incoming)
            onIncomingHandled()
        }
    }
    when (val top = stack.lastOrNull()) {
        null -> page { YouBoards(scope, benchmarks, onOpen = push) }
        is YouScreen.Compare -> ComparisonFlow(
            client = scope.client,
            stack = stack.takeLastWhile { it is YouScreen.Compare }.map { (it as YouScreen.Compare).route },
            onPush = { push(YouScreen.Compare(it)) },
            onPop = pop,
            onReplace = { old, new ->
                val at = stack.lastIndexOf(YouScreen.Compare(old))
                if (at >= 0) stack = stack.toMutableList().also { it[at] = YouScreen.Compare(new) }
            },
            onOpenSession = onOpenSession,
        )
        is YouScreen.Record -> Screen(top.row.label, pop, modifier) {
            RecordPage(scope, top.row, onOpenSession, onCompare = { a, b ->
                push(YouScreen.Compare(ComparisonRoute.HeadToHead(a = a, b = b, shapeKey = null, title = top.row.label)))
            })
        }
        is YouScreen.Profile -> Screen("Power profile", pop, modifier) {
            ProfilePage(scope, top.erg, onOpenStrengths = { push(YouScreen.Strengths(it)) })
        }
        is YouScreen.Strengths -> Screen("Strengths", pop, modifier) {
            StrengthsView(top.profile, scope.profile.metricDisplay)
        }
    }
}

/** The You page's boards: the power profile card, the benchmarks list and the records board. */
@Composable
private fun YouBoards(scope: RealmScope, benchmarks: BenchmarksTabModel, onOpen: (YouScreen) -> Unit) {
    val shapes by benchmarks.state.collectAsState()
    val refreshes by benchmarks.refreshes.collectAsState()
    var openedBands by remember(scope) { mutableStateOf<Set<String>>(emptySet()) }
    var card by remember(scope) { mutableStateOf<PowerProfile?>(null) }
    var records by remember(scope) { mutableStateOf<RecordsState>(RecordsState.Loading) }
    val erg = scope.profile.currentErgType
    // Reloaded with each refresh of the shapes, so a refresh of the tab (a sign-in or sign-out, a
    // new upload) refreshes every board.
    LaunchedEffect(scope, refreshes) {
        if (!scope.credentials.isSignedIn) {
            card = null
            records = RecordsState.Loaded(emptyList())
            return@LaunchedEffect
        }
        card = runCatching { scope.client.fetchPowerProfile(erg, PowerProfileWindow.All) }.getOrNull()
        records = runCatching { scope.client.fetchRecords() }
            // A load cancelled by the next one, or by leaving the composition, is not a failure.
            .onFailure { if (it is CancellationException) throw it }
            .fold({ RecordsState.Loaded(it) }, { RecordsState.Failed(it.message ?: "Couldn't reach the server.") })
    }
    Column(Modifier.fillMaxWidth()) {
        if (scope.credentials.isSignedIn) PowerProfileCard(card, onOpen = { onOpen(YouScreen.Profile(erg)) })
        ShapesView(
            shapes,
            pb5kSeconds = { scope.profile.pb5kSeconds(it) },
            openedBands = openedBands,
            onShowAll = { openedBands = openedBands + it },
            onOpenShape = { onOpen(YouScreen.Compare(ComparisonRoute.Shape(it.key))) },
            embedded = true,
        )
        RecordsBoard(records, onOpen = { onOpen(YouScreen.Record(it)) })
    }
}

/** A screen over the You page: a back bar titled [title] over [content]; system back closes it. */
@Composable
private fun Screen(title: String, onBack: () -> Unit, modifier: Modifier, content: @Composable () -> Unit) {
    BackHandler(onBack = onBack)
    Column(modifier.fillMaxSize().appGround()) {
        AppBackButton(title = title, onBack = onBack)
        content()
    }
}

@Composable
private fun RecordPage(
    scope: RealmScope,
    row: RecordBoardRow,
    onOpenSession: (String) -> Unit,
    onCompare: (String, String) -> Unit,
) {
    var state by remember(row.key) { mutableStateOf<RecordDetailState>(RecordDetailState.Loading) }
    var picked by remember(row.key) { mutableStateOf<List<String>>(emptyList()) }
    LaunchedEffect(row.key) {
        state = runCatching { scope.client.fetchRecord(row.key) }
            .fold({ RecordDetailState.Loaded(it) }, { RecordDetailState.Failed(it.message ?: "Couldn't reach the server.") })
    }
    RecordView(
        label = row.label,
        state = state,
        onOpenSession = { onOpenSession(it.sessionId) },
        picked = picked,
        // At most two picks; a third replaces the newer one, as on the shape page.
        onTogglePick = { id ->
            picked = when {
                id in picked -> picked - id
                picked.size < 2 -> picked + id
                else -> picked.dropLast(1) + id
            }
        },
        onCompare = onCompare,
    )
}

@Composable
private fun ProfilePage(scope: RealmScope, initialErg: ErgType, onOpenStrengths: (PowerProfile) -> Unit) {
    var erg by remember { mutableStateOf(initialErg) }
    var window by remember { mutableStateOf(PowerProfileWindow.All) }
    var display by remember { mutableStateOf(scope.profile.metricDisplay) }
    var benchmark by remember(erg) { mutableStateOf(scope.profile.pb5kSeconds(erg)) }
    var reloads by remember { mutableIntStateOf(0) }
    var state by remember { mutableStateOf<PowerProfileState>(PowerProfileState.Loading) }
    val work = rememberCoroutineScope()
    LaunchedEffect(erg, window, reloads) {
        state = PowerProfileState.Loading
        state = runCatching { scope.client.fetchPowerProfile(erg, window) }
            .fold({ PowerProfileState.Loaded(it) }, { PowerProfileState.Failed })
    }
    PowerProfileView(
        state = state,
        erg = erg,
        window = window,
        display = display,
        benchmark = benchmark,
        onErgChange = { erg = it },
        onWindowChange = { window = it },
        onDisplayChange = { display = it; scope.profile.setMetricDisplay(it) },
        onUseBenchmark = { seconds ->
            val on = erg
            scope.profile.setPB5kSeconds(seconds, on)
            benchmark = seconds
            work.launch {
                runCatching { scope.client.setBenchmarks(mapOf(on.raw to seconds)) }
                    .onSuccess { scope.profile.markBenchmarksPushed(listOf(on.raw)) }
            }
        },
        onRetry = { reloads += 1 },
        onOpenStrengths = { (state as? PowerProfileState.Loaded)?.let { onOpenStrengths(it.profile) } },
    )
}

/**
 * The new bests session [sessionId] set, loaded from the server, for a session's summary;
 * nothing while loading, when signed out or when it set none.
 */
@Composable
internal fun SessionNewBests(
    /** The realm the session belongs to. */
    scope: RealmScope,
    /** The session whose bests to show. */
    sessionId: UUID,
    /** Opens the power profile for an erg (e.g. the You tab's profile screen). */
    onOpenProfile: (ErgType) -> Unit,
) {
    var bests by remember(sessionId) { mutableStateOf<SessionBests?>(null) }
    LaunchedEffect(scope, sessionId) {
        if (scope.credentials.isSignedIn) bests = runCatching { scope.client.fetchSessionBests(sessionId) }.getOrNull()
    }
    SessionNewBestsSection(bests, scope.profile.metricDisplay, onOpenProfile)
}
