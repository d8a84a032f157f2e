package app.zenmerex.android.app

import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.zenmerex.android.domain.EffortAdjustment
import app.zenmerex.android.domain.ErgAtStart
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.SegmentRole
import app.zenmerex.android.domain.SharedWorkoutLink
import app.zenmerex.android.domain.WorkoutEstimate
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.sync.AppEnvironment
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.LeaderEntry
import app.zenmerex.android.sync.PublishResult
import app.zenmerex.android.sync.VersionCost
import app.zenmerex.android.ui.builder.BuilderView
import app.zenmerex.android.ui.importing.WorkoutsAddMenu
import app.zenmerex.android.ui.library.ImportPastResultsSheet
import app.zenmerex.android.ui.library.LibraryView
import app.zenmerex.android.ui.library.OfficialWorkoutView
import app.zenmerex.android.ui.library.ShareSheetView
import app.zenmerex.android.ui.library.SharedLinkTarget
import app.zenmerex.android.ui.library.SharedWorkoutPresenter
import app.zenmerex.android.ui.library.VersionCostDialog
import app.zenmerex.android.ui.library.WorkoutDetailView
import app.zenmerex.android.ui.library.WorkoutHistoryState
import app.zenmerex.android.ui.library.WorkoutMoreMenu
import app.zenmerex.android.ui.library.seedPicked
import app.zenmerex.android.ui.live.ErgChoice
import app.zenmerex.android.ui.live.ErgChoicePresenter
import app.zenmerex.android.ui.live.StartSessionSheet
import app.zenmerex.android.ui.live.WarmupSkipPrompt
import app.zenmerex.android.ui.live.WarmupSkipPromptDialog
import app.zenmerex.android.ui.shared.AppBarButton
import app.zenmerex.android.ui.shared.AttemptsState
import app.zenmerex.android.ui.shared.HistoryPreview
import app.zenmerex.android.ui.shared.PastResult
import app.zenmerex.android.ui.shared.PastResultGroup
import app.zenmerex.android.ui.shared.ScreenHeaderRow
import app.zenmerex.android.ui.shared.appGround
import app.zenmerex.android.ui.shared.sheetWindowInsets
import com.composables.icons.lucide.ChevronLeft
import com.composables.icons.lucide.Lucide
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.launch

/** The workouts model of [scope], built once per realm and refreshed when first shown. */
@Composable
internal fun rememberWorkoutsTabModel(scope: RealmScope): WorkoutsTabModel {
    val context = LocalContext.current.applicationContext
    val model = remember(scope) {
        WorkoutsTabModel(
            templates = scope.templates,
            sessions = scope.sessions,
            client = scope.client,
            credentials = scope.credentials,
            scope = scope.coroutineScope,
            cachedRemote = { account -> RemoteCaches.sessions(context, scope.realm, account) },
            cacheRemote = { account, summaries -> RemoteCaches.storeSessions(context, scope.realm, account, summaries) },
            benchmarkErg = { scope.profile.currentErgType },
        )
    }
    LaunchedEffect(model) { model.refresh() }
    return model
}

/**
 * What an opened https link is for the Erg tab: a workout shared on the active realm, a share link
 * of another realm (with the message to switch), or null when it is no share link.
 */
internal fun sharedLinkTarget(url: String, scope: RealmScope): SharedLinkTarget? {
    SharedWorkoutLink.code(url, scope.credentials.backendURL)?.let { return SharedLinkTarget.Workout(it) }
    val realms = AppEnvironment.entries.map { SharedWorkoutLink.Realm(it.label, it.backendURL) }
    val active = AppEnvironment.fromRaw(scope.realm.name)?.let { SharedWorkoutLink.Realm(it.label, it.backendURL) } ?: return null
    return SharedWorkoutLink.elsewhere(url, active, realms)?.let { SharedLinkTarget.Elsewhere(SharedWorkoutLink.elsewhereMessage(it)) }
}

/** The workout the builder has open: a new one (created or duplicated) or one of mine being edited. */
private class Editing(val template: WorkoutTemplate, val isNew: Boolean)

/**
 * The Erg tab: the workout library; a row's detail with its history and More menu (edit,
 * duplicate, import past results, share, delete); the builder for new and edited workouts with
 * the version choice; starting a workout or Just Row into the live session; an incoming shared
 * workout link.
 */
@Composable
internal fun ErgTab(
    /** The realm the tab works on. */
    scope: RealmScope,
    /** The model from [rememberWorkoutsTabModel]; the root refreshes it with the other tabs. */
    model: WorkoutsTabModel,
    /** The live session: starts go to startWorkout (with the chosen effort) or startFreeRow. */
    session: SessionModel,
    /** Opens the sign-in sheet (hosted by the root). */
    onSignIn: () -> Unit,
    /** Opens the import flow, from the + menu's Import (hosted by the root). */
    onOpenImport: () -> Unit,
    modifier: Modifier = Modifier,
    /** Called after a start, so the root can raise the live session. */
    onStarted: () -> Unit = {},
    /** An incoming share link ([sharedLinkTarget]); shown until [onSharedLinkDone]. */
    sharedLink: SharedLinkTarget? = null,
    /** The shared-link sheet was closed. */
    onSharedLinkDone: () -> Unit = {},
    /** Shows the start picker (StartSessionSheet) over the tab until [onPickDone]. */
    picking: Boolean = false,
    /** The start picker was closed or used. */
    onPickDone: () -> Unit = {},
) {
    val context = LocalContext.current
    val work = rememberCoroutineScope()
    val state by model.state.collectAsState()
    val loadingSources by model.isLoadingSources.collectAsState()
    val profile = scope.profile

    var inspectingId by remember { mutableStateOf<UUID?>(null) }
    var editing by remember { mutableStateOf<Editing?>(null) }
    var importing by remember { mutableStateOf<WorkoutTemplate?>(null) }
    var historyLoads by remember { mutableIntStateOf(0) }
    val versionAsk = remember { mutableStateOf<Pair<WorkoutTemplate, VersionCost>?>(null) }
    val sharing = remember { mutableStateOf<PublishResult?>(null) }
    var warmupAsk by remember { mutableStateOf<WarmupSkipPrompt?>(null) }
    var ergAsk by remember { mutableStateOf<ErgChoice?>(null) }
    // The row is looked up in the current rows, so an edit shows as soon as the list reloads.
    val inspected = inspectingId?.let { id -> state.rows.firstOrNull { it.id == id } }
    // A catalogue row's More info opens its official workout's page.
    val official = inspected?.let { row -> model.sources.catalogue.firstOrNull { it.id == row.id } }

    fun begin(template: WorkoutTemplate?, effort: EffortAdjustment, skipWarmup: Boolean = false) {
        onPickDone()
        if (template == null) session.startFreeRow() else session.startWorkout(template, effort, skipWarmup)
        onStarted()
    }

    // After the warm-up question, the erg of a template that resolves it at start: asked when no erg is connected.
    fun askErg(choice: ErgChoice) {
        when (val answer = ErgAtStart.afterWarmupQuestion(choice.template, session.connectedErgTypeOrNull())) {
            ErgAtStart.Answer.AsWritten -> begin(choice.template, choice.adjustment, choice.skipWarmup)
            is ErgAtStart.Answer.OnErg -> begin(choice.template.onErg(answer.erg), choice.adjustment, choice.skipWarmup)
            ErgAtStart.Answer.Ask -> ergAsk = choice
        }
    }

    // A plan opening with a warm-up, started on a session that has already rowed, asks first.
    fun start(template: WorkoutTemplate?, effort: EffortAdjustment) {
        val rowed = session.totals.value.activeSeconds
        val warmup = template?.flattenedIntervals().orEmpty().takeWhile { it.role == SegmentRole.Warmup }
        when {
            template == null -> begin(null, effort)
            session.isActive && rowed > 0 && warmup.isNotEmpty() -> warmupAsk = WarmupSkipPrompt(
                template, effort, rowed, warmup.sumOf { WorkoutEstimate.seconds(it, profile.pb5kSeconds(template.ergType)) ?: 0.0 },
            )
            else -> askErg(ErgChoice(template, effort, skipWarmup = false))
        }
    }

    fun newWorkout() {
        editing = Editing(model.newWorkout(), isNew = true)
    }

    // The builder stays open on a failed save, so the edit can be saved again.
    fun showSaveFailure(error: Throwable) =
        Toast.makeText(context, "Couldn't save the workout: ${error.message}", Toast.LENGTH_LONG).show()

    val history by produceState<WorkoutHistoryState>(WorkoutHistoryState.Loading, inspectingId, historyLoads) {
        value = WorkoutHistoryState.Loading
        val row = inspected ?: return@produceState
        value = when {
            !scope.credentials.isSignedIn -> WorkoutHistoryState.NeedsSignIn
            !row.personal -> WorkoutHistoryState.Failed("Only your own workouts keep a history here.")
            else -> runCatching { scope.client.fetchWorkoutHistory(row.id) }.fold(
                onSuccess = { WorkoutHistoryState.Loaded(it.attempts) },
                onFailure = { WorkoutHistoryState.Failed("Couldn't load the history: ${it.message}") },
            )
        }
    }

    BackHandler(enabled = inspected != null && editing == null) { inspectingId = null }

    Box(modifier.fillMaxSize()) {
        val open = editing
        val row = inspected
        when {
            open != null -> BuilderView(
                initial = open.template,
                onSave = { saved ->
                    work.launch {
                        if (open.isNew) {
                            runCatching { SaveTemplate(scope)(saved) }.onSuccess {
                                PushTemplateNow(scope)(saved)
                                model.reload()
                                editing = null
                            }.onFailure(::showSaveFailure)
                        } else {
                            runCatching { saveEditedTemplate(saved, scope, model, versionAsk) }.onFailure {
                                showSaveFailure(it)
                                return@launch
                            }
                            // Without a version cost the edit is saved; it goes to the server now.
                            if (versionAsk.value == null) scope.templates.fetch(saved.id)?.let { PushTemplateNow(scope)(it) }
                            editing = null
                            historyLoads++
                        }
                    }
                },
                onCancel = { editing = null },
                pb5kSeconds = profile.pb5kSeconds(open.template.ergType),
                display = profile.metricDisplay,
                onDelete = if (open.isNew) null else {
                    {
                        work.launch {
                            deleteErgWorkoutById(scope, open.template.id, model)
                            editing = null
                            inspectingId = null
                        }
                    }
                },
            )

            official != null -> OfficialWorkoutPage(scope, official, onBack = { inspectingId = null })

            row != null -> {
                val signedIn = scope.credentials.isSignedIn
                val onEdit: (() -> Unit)? = if (row.personal) ({ editing = Editing(row.template, isNew = false) }) else null
                val onDuplicate = {
                    val now = Instant.now()
                    editing = Editing(row.template.copy(id = UUID.randomUUID(), createdAt = now, updatedAt = now), isNew = true)
                }
                val onImportPast: (() -> Unit)? = if (row.personal) ({ importing = row.template }) else null
                val onShare: (() -> Unit)? = if (row.personal && signedIn) ({ work.launch { publishErgWorkout(scope, row, sharing) } }) else null
                val onDelete: (() -> Unit)? = if (row.personal) ({
                    work.launch {
                        deleteErgWorkoutRow(scope, row, model)
                        inspectingId = null
                    }
                }) else null
                Column(Modifier.fillMaxSize().appGround()) {
                    ScreenHeaderRow(
                        leading = { AppBarButton(Lucide.ChevronLeft, "Back", onClick = { inspectingId = null }) },
                        trailing = { WorkoutMoreMenu(signedIn, onEdit, onDuplicate, onImportPast, onShare, onDelete) },
                    )
                    WorkoutDetailView(
                        template = row.template,
                        history = history,
                        modifier = Modifier.weight(1f),
                        pb5kSeconds = profile.pb5kSeconds(row.template.ergType),
                        origin = if (row.personal) "Yours" else row.origin,
                        signedIn = signedIn,
                        benchmarkForErg = { profile.pb5kSeconds(it) },
                        onTapStep = onEdit?.let { edit -> { _: UUID -> edit() } },
                        onEdit = onEdit,
                        onDuplicate = onDuplicate,
                        onImportPast = onImportPast,
                        onShare = onShare,
                        onDelete = onDelete,
                        onSignIn = onSignIn,
                    )
                }
            }

            else -> LibraryView(
                state = state,
                pb5kSeconds = profile.pb5kSeconds,
                pb5kFor = { profile.pb5kSeconds(it) },
                display = profile.metricDisplay,
                onInspect = { inspectingId = it.id },
                onStart = { listed, effort -> start(listed.template, effort) },
                onStartPlanless = { seed, effort -> start(seed, effort) },
                onPerformFree = { start(null, EffortAdjustment.normal) },
                onNewWorkout = ::newWorkout,
                isLoadingSources = loadingSources,
                headerTrailing = { WorkoutsAddMenu(onNewWorkout = ::newWorkout, onImport = onOpenImport) },
            )
        }

        versionAsk.value?.let { (edit, cost) ->
            VersionCostDialog(
                cost = cost,
                onSaveAsNew = {
                    versionAsk.value = null
                    work.launch { SaveAsNewAndReload(scope, edit, model)() }
                },
                onVersion = {
                    versionAsk.value = null
                    work.launch {
                        SaveTemplateThenReload(scope, edit, model)()
                        historyLoads++
                    }
                },
                onCancel = { versionAsk.value = null },
            )
        }

        sharing.value?.let { result ->
            FullScreenSheet(onDismiss = { sharing.value = null }) {
                ScreenHeaderRow(trailing = { AppBarButton("Done", { sharing.value = null }) })
                ShareSheetView(
                    result = result,
                    modifier = Modifier.weight(1f),
                    backendUrl = scope.credentials.backendURL,
                    onShare = { text ->
                        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                        context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    },
                )
            }
        }

        importing?.let { template -> ImportPast(scope, template, onDone = { imported -> importing = null; if (imported) historyLoads++ }) }

        if (picking) {
            FullScreenSheet(onDismiss = onPickDone) {
                StartSessionSheet(
                    rows = state.rows,
                    modifier = Modifier.weight(1f),
                    pb5kSeconds = profile.pb5kSeconds,
                    display = profile.metricDisplay,
                    onStart = ::start,
                    onInspect = { onPickDone(); inspectingId = it.id },
                    onCancel = onPickDone,
                )
            }
        }

        warmupAsk?.let { ask ->
            WarmupSkipPromptDialog(
                ask,
                onSkip = { warmupAsk = null; askErg(ErgChoice(ask.template, ask.adjustment, skipWarmup = true)) },
                onWarmUp = { warmupAsk = null; askErg(ErgChoice(ask.template, ask.adjustment, skipWarmup = false)) },
            )
        }

        ergAsk?.let { choice ->
            ErgChoicePresenter(
                choice.template.title,
                onPick = { erg -> ergAsk = null; begin(choice.template.onErg(erg), choice.adjustment, choice.skipWarmup) },
                onCancel = { ergAsk = null },
            )
        }

        sharedLink?.let { target ->
            SharedWorkoutPresenter(
                target = target,
                fetch = { code -> scope.client.fetchSharedWorkout(code) },
                onAdd = { code ->
                    val added = scope.client.addSharedWorkout(code)
                    scope.templates.save(added.asTemplate())
                    model.reload()
                },
                pb5kSeconds = { profile.pb5kSeconds(it) },
                signIn = scope.account,
                backendUrl = scope.credentials.backendURL,
                onDismiss = onSharedLinkDone,
                onSignedIn = { model.refresh() },
            )
        }
    }
}

/**
 * An official workout's page: its plan and notices, with my attempts and its board from the club
 * that holds it, as a club workout's page loads them.
 */
@Composable
private fun OfficialWorkoutPage(scope: RealmScope, workout: ClubWorkoutItem, onBack: () -> Unit) {
    var attempts by remember(workout.id) { mutableStateOf<AttemptsState>(AttemptsState.Loading) }
    var board by remember(workout.id) { mutableStateOf(emptyList<LeaderEntry>()) }
    LaunchedEffect(workout.id) {
        val clubId = runCatching { scope.client.clubWorkoutLink(workout.id).clubId }.getOrNull()
        if (clubId != null) board = runCatching { scope.client.fetchClubLeaderboard(clubId, workout.id) }.getOrDefault(emptyList())
        val history = clubId?.let { runCatching { scope.client.fetchClubWorkoutHistory(it, workout.id) }.getOrNull() }
        attempts = history?.let { AttemptsState.Loaded(it.attempts) } ?: AttemptsState.Failed
    }
    Column(Modifier.fillMaxSize().appGround()) {
        ScreenHeaderRow(leading = { AppBarButton(Lucide.ChevronLeft, "Back", onClick = onBack) })
        OfficialWorkoutView(
            workout = workout,
            attempts = attempts,
            board = board,
            modifier = Modifier.weight(1f),
            pb5kSeconds = scope.profile.pb5kSeconds(workout.ergType ?: ErgType.Rower),
        )
    }
}

/** The import-past-results sheet for [template]: the Logbook preview, the pick, and the import. */
@Composable
private fun ImportPast(scope: RealmScope, template: WorkoutTemplate, onDone: (imported: Boolean) -> Unit) {
    val work = rememberCoroutineScope()
    val context = LocalContext.current
    var preview by remember(template.id) { mutableStateOf<HistoryPreview?>(null) }
    var picked by remember(template.id) { mutableStateOf(emptySet<Int>()) }
    var working by remember(template.id) { mutableStateOf(false) }
    LaunchedEffect(template.id) {
        val loaded = runCatching { PreviewImportHistory(scope)(template.title, template.ergType, emptyList()) }.fold(
            onSuccess = { it.forSheet() },
            onFailure = { HistoryPreview(unavailableReason = "Couldn't reach your Logbook: ${it.message}") },
        )
        preview = loaded
        picked = seedPicked(loaded)
    }
    FullScreenSheet(onDismiss = { onDone(false) }) {
        ScreenHeaderRow(trailing = { AppBarButton("Cancel", { onDone(false) }) })
        ImportPastResultsSheet(
            template = template,
            preview = preview,
            modifier = Modifier.weight(1f),
            picked = picked,
            onPickedChange = { picked = it },
            working = working,
            onImport = {
                working = true
                work.launch {
                    val done = runCatching { ImportHistory(scope)(template.id, emptyList(), picked.toList()) }.isSuccess
                    working = false
                    if (done) onDone(true) else Toast.makeText(context, "Couldn't import the results.", Toast.LENGTH_LONG).show()
                }
            },
            onClose = { onDone(false) },
        )
    }
}

/** The sync preview as the sheet's rows (ui/importing's ParsedImportEditor has the same adapter as forScreen). */
private fun app.zenmerex.android.sync.HistoryPreview.forSheet(): HistoryPreview = HistoryPreview(
    results = results.map {
        PastResult(it.logbookId, it.date, it.distanceMeters, it.elapsedSeconds, it.ergType, PastResultGroup.fromRaw(it.state))
    },
    alreadyImported = alreadyImported,
    unavailableReason = unavailableReason,
    suggestedTitle = suggestedTitle,
)

/** A full-window dialog over the tab, on the app ground, inside the window insets. */
@Composable
private fun FullScreenSheet(onDismiss: () -> Unit, content: @Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit) {
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Column(Modifier.fillMaxSize().appGround().sheetWindowInsets(), content = content)
    }
}
