/*
 * Hosts the app's root UI. RootHost collects the active environment, opens one RealmScope per
 * environment and applies the stored appearance as the theme. Device radios and the simulator live
 * outside the realm, so they survive a switch. RealmRoot runs inside key(scope), so a realm change
 * throws away all of its remembered state. It wires the tab models, the per-realm SessionModel,
 * start-up recovery, incoming links and radio callbacks. It then shows onboarding, the live
 * session or the tabs, with sheets and dialogs drawn on top, driven by boolean or nullable state
 * flags.
 */
package app.zenmerex.android.app

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.platform.LocalContext
import app.zenmerex.android.ble.BluetoothPermissions
import app.zenmerex.android.ble.PM5ControlTransport
import app.zenmerex.android.ble.PM5Log
import app.zenmerex.android.ble.PM5Preferences
import app.zenmerex.android.ble.PM5ProgramLoader
import app.zenmerex.android.domain.BenchmarkOutcome
import app.zenmerex.android.persistence.SessionJournal
import app.zenmerex.android.persistence.UserProfile
import app.zenmerex.android.simulator.Simulator
import app.zenmerex.android.sync.AppStore
import app.zenmerex.android.ui.account.SignInSheet
import app.zenmerex.android.ui.library.SharedLinkTarget
import app.zenmerex.android.ui.connect.DeviceRadios
import app.zenmerex.android.ui.connect.PairDevicesSheet
import app.zenmerex.android.ui.connect.rememberDeviceRadios
import app.zenmerex.android.ui.live.EndSessionConfirmationDialog
import app.zenmerex.android.ui.live.ErgDockView
import app.zenmerex.android.ui.live.LapListModel
import app.zenmerex.android.ui.live.LiveActions
import app.zenmerex.android.ui.live.LiveSessionScreen
import app.zenmerex.android.ui.live.PlanlessRevealLatch
import app.zenmerex.android.ui.live.RowingAppearance
import app.zenmerex.android.ui.live.SessionSavePrompt
import app.zenmerex.android.ui.live.SessionSavePromptDialog
import app.zenmerex.android.ui.live.dockState
import app.zenmerex.android.ui.onboarding.OnboardingView
import app.zenmerex.android.ui.onboarding.benchmarkRungTitle
import app.zenmerex.android.ui.settings.BenchmarkSheet
import app.zenmerex.android.ui.shared.RootTab
import app.zenmerex.android.ui.shared.RootTabView
import app.zenmerex.android.ui.shared.ZenmeRexTheme
import app.zenmerex.android.ui.shared.appGround
import app.zenmerex.android.ui.shared.showsDock
import kotlinx.coroutines.launch
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.zenmerex.android.ui.live.BenchmarkOfferPresenter
import app.zenmerex.android.ui.live.DropWorkoutConfirmationDialog
import app.zenmerex.android.ui.live.SessionOptionsSheet
import app.zenmerex.android.ui.live.SessionOptionsState
import app.zenmerex.android.ui.live.ergLine
import app.zenmerex.android.ui.live.hrLine
import app.zenmerex.android.ui.live.sessionPositionLine
import app.zenmerex.android.ui.settings.SettingsPage
import kotlinx.coroutines.flow.flow

/**
 * Defaults key holding the raw value of the last selected tab; read when RealmRoot starts and
 * written on every tab change.
 */
private const val TAB_KEY = "root.tab"

/**
 * The root of the UI: the device radios and the demo erg for the app's life; the realm scope of
 * the active environment (closed when it changes) with its live session, the update banner,
 * onboarding on a first start, then the tabs.
 */
@Composable
internal fun RootHost(container: AppContainer, logbook: LogbookConnection) {
    val env by container.environment.activeFlow.collectAsState()
    // A new environment opens a new realm, and the effect below disposes of the one it replaces.
    val scope = remember(env) { container.openRealm(env) }
    DisposableEffect(scope) { RealmScopeDisposer(scope) }
    // Radios and the simulator sit outside key(scope), and the simulator runs on this composable's
    // own scope, so a realm switch does not drop the erg connection or demo erg.
    val radios = rememberDeviceRadios(container.defaults)
    val work = rememberCoroutineScope()
    val simulator = remember(radios) { Simulator(radios.stream, radios.connection, work, container.defaults) }
    // The stored appearance, followed as Settings changes it; Auto follows the system.
    val appearance = remember(scope) { mutableStateOf(scope.profile.appearance) }
    // Example: with Appearance.System on a device in dark mode, dark is true; Light and Dark
    // ignore the system setting.
    val dark = when (appearance.value) {
        UserProfile.Appearance.System -> isSystemInDarkTheme()
        UserProfile.Appearance.Light -> false
        UserProfile.Appearance.Dark -> true
    }
    ZenmeRexTheme(darkTheme = dark) {
        // key(scope) resets every remember in RealmRoot when the realm changes, so no tab, dialog
        // or session state leaks from the old realm.
        key(scope) { RealmRoot(container, scope, logbook, radios, simulator, appearance) }
    }
}

/**
 * Per-realm root. Visible content is chosen in order: onboarding until it is complete, the live
 * session screen while shown and not picking a workout, otherwise the tabs. Overlays come after
 * the column so they draw on top.
 */
@Composable
private fun RealmRoot(
    container: AppContainer,
    scope: RealmScope,
    logbook: LogbookConnection,
    radios: DeviceRadios,
    simulator: Simulator,
    appearance: MutableState<UserProfile.Appearance>,
) {
    val context = LocalContext.current
    val onboarded by scope.profile.onboardingState.collectAsState()
    // Falls back to the Row tab when nothing is stored or the stored value is not a known tab.
    var tab by remember { mutableStateOf(RootTab.fromRaw(container.defaults.string(TAB_KEY)) ?: RootTab.Row) }
    // These four flags are kept as MutableState objects, not only as delegates, because
    // RootSessionOptionsActions receives the holders and flips them from the options sheet.
    val showingSessionState = remember { mutableStateOf(false) }
    var showingSession by showingSessionState
    val pairingState = remember { mutableStateOf(false) }
    var pairing by pairingState
    val showOptionsState = remember { mutableStateOf(false) }
    var showOptions by showOptionsState
    val pickingState = remember { mutableStateOf(false) }
    var picking by pickingState
    val confirmDropState = remember { mutableStateOf(false) }
    var confirmDrop by confirmDropState
    // A counter handed to the options actions. When it changes, the key below rebuilds the options
    // sheet so it rereads the values from scope.profile.
    val profileRevision = remember { mutableIntStateOf(0) }
    var confirmEnd by remember { mutableStateOf(false) }
    var signingIn by remember { mutableStateOf(false) }
    var settingBenchmark by remember { mutableStateOf(false) }
    var benchmarkOffer by remember { mutableStateOf<BenchmarkOutcome?>(null) }
    var importing by remember { mutableStateOf(false) }
    var pm5Tool by remember { mutableStateOf<String?>(null) }
    var sharedLink by remember { mutableStateOf<SharedLinkTarget?>(null) }
    var clubLink by remember { mutableStateOf<ClubRoute?>(null) }
    var logSession by remember { mutableStateOf<String?>(null) }
    var youScreen by remember { mutableStateOf<YouScreen?>(null) }
    val work = rememberCoroutineScope()

    val history = rememberHistoryTabModel(scope)
    val workouts = rememberWorkoutsTabModel(scope)
    val benchmarks = rememberBenchmarksTabModel(scope)
    val clubs = rememberClubsTabModel(scope)
    val settings = rememberSettingsTabModel(scope, container.environment, simulator, radios, logbook, onSignIn = { signingIn = true })
    // After a sign-in (by code or by the mailed link) onboarding is complete, the account's
    // workouts come down and every tab reloads for the account.
    val refreshTabs: () -> Unit = {
        scope.profile.onboardingComplete = true
        work.launch { scope.sync.pullTemplates(scope.templates); refreshAllTabs(history, workouts, benchmarks, clubs, settings) }
    }
    // Settings' state carries the appearance up to the theme; after a sign-out or an account
    // deletion in Settings every tab reloads too.
    LaunchedEffect(settings) {
        // Starts from the current sign-in state, so only a change from signed in to signed out
        // reloads the tabs. Sign-ins are handled by refreshTabs instead. Example: true then false
        // reloads; false then true does not.
        var signedIn = settings.state.value.isSignedIn
        settings.state.collect {
            if (signedIn && !it.isSignedIn) refreshAllTabsFromSettings(history, workouts, benchmarks, clubs, settings)
            signedIn = it.isSignedIn
            // Copied on every emission, so a change made in Settings recomposes RootHost's theme.
            appearance.value = it.appearance
        }
    }

    // Shared by the session model and the sample-rate callback below.
    val pm5 = remember { PM5Preferences(container.defaults) }
    // Built once per realm and run on the realm scope. When a session ends, persist saves and
    // syncs it and then reloads history, workouts and benchmarks. If BenchmarkOutcome.attempt
    // returns a result, its log line goes to PM5Log and its outcome becomes the offer shown at the
    // bottom.
    val session = remember(scope) {
        SessionModel(
            radios = radios,
            loader = PM5ProgramLoader(radios.programmer, radios.stream),
            pm5Preferences = pm5,
            profile = scope.profile,
            journal = SessionJournal(scope.journalFile),
            scope = scope.coroutineScope,
            persist = { ended ->
                saveAndSync(ended, scope); history.reload(); workouts.reload(); benchmarks.refresh()
                // A benchmark test rowed to its end offers its 5 km time.
                val profile = scope.profile
                BenchmarkOutcome.attempt(ended.session, ended.template?.id, ended.performedRuns, profile.currentErgType) { profile.pb5kSeconds(it) }
                    ?.let { PM5Log.add(it.logLine); benchmarkOffer = it.outcome }
            },
            logbookTargets = { scope.credentials.logbookTargets },
            heartRateAllowed = { scope.hrConsent.allowed },
            live = LiveBroadcaster(
                scope.coroutineScope,
                { scope.credentials.isSignedIn },
                { FetchLiveOpen(scope)(it) },
                { event, tick -> PostLiveTick(scope)(event, tick) },
            ),
            simulator = simulator,
            voice = AndroidCueVoice(context.applicationContext),
            cueScheduler = HandlerCueScheduler(),
        )
    }
    // Lets the container ask whether a session is running. The session model is closed when it is
    // replaced or leaves composition.
    DisposableEffect(session) {
        container.isSessionRunning = { session.isActive }
        onDispose { session.close() }
    }
    val live by session.state.collectAsState()
    val metrics by session.metrics.collectAsState()
    val totals by session.totals.collectAsState()
    val ended by session.ended.collectAsState()
    val connection by radios.connection.state.collectAsState()
    val hrm by radios.hrm.state.collectAsState()
    val bpm by radios.hrm.currentBpm.collectAsState()
    // Holds null until the stream's first sample reaches ErgTypeMapCollector. The flow is
    // remembered per radios, so it is not rebuilt on recomposition.
    val ergType by remember(radios) { flow { radios.stream.latest.collect(ErgTypeMapCollector(this)) } }.collectAsState(null)

    // Start-up: retry queued sync and adopt the account, and recover a session a crash left behind.
    LaunchedEffect(scope) { RetrySyncAndBootstrap(scope)(this); workouts.reload() }
    // Recovers a journal left by a crash, syncs it, then reloads the lists that show it. This
    // effect and the one above run in separate coroutines with no set order between them.
    LaunchedEffect(scope) { ConsumeJournalAndSync(scope.journalFile, scope)(this); history.reload(); workouts.reload() }
    // Listens to incoming links for the realm's lifetime. A sign-in link closes the sheet and
    // refreshes only when it succeeds. Any other link hides the session screen. A club route then
    // wins over a shared-link target, and a link matching neither changes nothing else.
    LaunchedEffect(scope) {
        IncomingLinks.offers.collect { offer ->
            when (offer) {
                is IncomingLinks.Offer.RaiseSession -> showingSession = true
                is IncomingLinks.Offer.SignIn -> if (scope.account.signIn(offer.link)) {
                    signingIn = false
                    refreshTabs()
                }
                is IncomingLinks.Offer.Link -> {
                    showingSession = false
                    clubLinkRoute(offer.url, scope)?.let {
                        clubLink = it
                        tab = RootTab.Clubs
                    } ?: sharedLinkTarget(offer.url, scope)?.let {
                        sharedLink = it
                        tab = RootTab.Row
                    }
                }
            }
        }
    }
    // Around the session: the foreground service, the idle-link watchdog, and the preferred sample
    // rate once the PM5 is ready for its streams.
    LaunchedEffect(session) { hostForeground(session, context.applicationContext) }
    LaunchedEffect(session) { watchdog(radios, session) }
    // Tries once to reconnect remembered devices when this effect starts.
    LaunchedEffect(radios) { reconnectRemembered(radios, context.applicationContext) }
    // Chains onto any callback already installed: the previous one still runs first, then the
    // preferred fast sample rate is applied on the realm scope. The saved previous callbacks are
    // handed to RadioCallbackDisposer.
    DisposableEffect(radios) {
        val previousReady = radios.connection.onReadyForSubscription
        val previousControl = radios.connection.onControlReady
        radios.connection.onReadyForSubscription = {
            previousReady?.invoke()
            scope.coroutineScope.launch { ApplySampleRate(pm5, radios)(fast = true) }
        }
        RadioCallbackDisposer(radios, { previousControl?.invoke(it as PM5ControlTransport) }, { previousReady?.invoke() })
    }

    // The permission result is ignored here; the request only prompts the user.
    val bluetooth = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}
    // A fresh latch per session model.
    val latch = remember(session) { PlanlessRevealLatch() }
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().appGround()) {
            // Opens the given store URL, or the market URI when there is none. If that throws, the
            // web store URL is tried instead.
            UpdateBanner(container.updates, onOpenStore = { url ->
                runCatching { openInBrowser(context, url ?: AppStore.MARKET_URI) }
                    .onFailure { openInBrowser(context, AppStore.WEB_URL) }
            })
            if (!onboarded) {
                OnboardingView(
                    onRequestBluetooth = { bluetooth.launch(BluetoothPermissions.required().toTypedArray()) },
                    onDiagnostics = { send -> scope.diagnostics.setEnabled(send) },
                    onCreateAccount = { signingIn = true },
                    benchmarkTitle = scope.profile.currentErgType.let { benchmarkRungTitle(scope.profile.pb5kSeconds(it), it.label) },
                    onSetBenchmark = { settingBenchmark = true },
                    onFinish = { scope.profile.onboardingComplete = true },
                )
            } else if (showingSession && !picking) {
                // After each drawn frame, the session is told a frame reached the screen.
                LiveSessionScreen(
                    modifier = Modifier.drawWithContent { drawContent(); session.frameDrawn() },
                    appearance = RowingAppearance.valueOf(scope.profile.rowingAppearance.name),
                    state = live,
                    metrics = metrics,
                    totals = totals,
                    model = LapListModel.live(live, metrics.smoothedIntervalElapsedSeconds, latch, session.isActive),
                    actions = LiveActions(
                        onNext = session::advanceToNextInterval,
                        onOptions = { showOptions = true },
                        onStop = { confirmEnd = true },
                        onPauseResume = session::pauseOrResume,
                        onSkipPhase = session::skipToNextPhase,
                        onDismissFitBanner = session::dismissFitFailure,
                        onOpenLiveScreen = { url -> openInBrowser(context, url) },
                    ),
                )
            } else {
                // The dock appears only where showsDock allows it for the current tab and session.
                // Each tab change is stored under TAB_KEY for the next start.
                RootTabView(
                    tab = tab,
                    onTabChange = { tab = it; container.defaults.setString(TAB_KEY, it.raw) },
                    modifier = Modifier.fillMaxSize(),
                    dock = if (showsDock(tab, session.isActive)) { _ ->
                        ErgDockView(
                            state = dockState(
                                connection = connection,
                                isSessionActive = session.isActive,
                                isShowingSession = showingSession,
                                isPaused = live.isPaused,
                                activeTemplateTitle = live.activeTemplateTitle,
                                sessionElapsedSeconds = totals.elapsedSeconds,
                                connectedErgLabel = ergType?.label,
                            ),
                            onPair = { pairing = true },
                            onRaiseSession = { showingSession = true },
                            hrIndicator = bpm?.toString(),
                        )
                    } else null,
                    erg = {
                        ErgTab(
                            scope, workouts, session,
                            onSignIn = { signingIn = true },
                            onOpenImport = { importing = true },
                            onStarted = { showingSession = true },
                            sharedLink = sharedLink,
                            onSharedLinkDone = { sharedLink = null },
                            picking = picking,
                            onPickDone = { picking = false },
                        )
                    },
                    log = {
                        LogTab(
                            scope, history,
                            onSignIn = { signingIn = true },
                            onOpenImport = { importing = true },
                            onOpenShape = { youScreen = YouScreen.Compare(ComparisonRoute.Shape(it)); tab = RootTab.You },
                            onOpenProfile = { youScreen = YouScreen.Profile(it); tab = RootTab.You },
                            incoming = logSession,
                            onIncomingHandled = { logSession = null },
                            shown = tab == RootTab.Log,
                        )
                    },
                    clubs = {
                        ClubsTab(
                            scope, clubs,
                            onSignIn = { signingIn = true },
                            onStartWorkout = { template, effort -> session.startWorkout(template, effort); showingSession = true },
                            incoming = clubLink,
                            onIncomingHandled = { clubLink = null },
                        )
                    },
                    you = {
                        YouTab(
                            scope, benchmarks,
                            onOpenSession = { logSession = it; tab = RootTab.Log },
                            incoming = youScreen,
                            onIncomingHandled = { youScreen = null },
                        ) { boards ->
                            SettingsTab(settings, SettingsPage.You, { pm5Tool = "walk" }, { pm5Tool = "experiments" }, youBoards = boards)
                        }
                    },
                    settings = {
                        SettingsTab(settings, SettingsPage.Settings, { pm5Tool = "walk" }, { pm5Tool = "experiments" })
                    },
                )
            }
        }
        // Everything from here is an overlay in the Box, drawn above the column.
        if (pairing) PairDevicesSheet(radios, onDismiss = { pairing = false })
        if (settingBenchmark) {
            // Settings state is collected only while the sheet is open. Closing the sheet pushes
            // the benchmarks.
            val state by settings.state.collectAsState()
            BenchmarkSheet(
                state = state,
                onDismiss = { settingBenchmark = false; settings.pushBenchmarks() },
                onErgChange = settings::setCurrentErgType,
                onBenchmarkChange = settings::setBenchmark,
            )
        }
        if (importing) {
            // A successful import refreshes the tabs just as a sign-in does.
            Dialog(onDismissRequest = { importing = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
                ImportFlowHost(scope, onDismiss = { importing = false }, logbook = logbook, modifier = Modifier.appGround(), onImported = { refreshTabs() })
            }
        }
        // Set to "walk" or "experiments" by the settings pages. Any other non-null value shows
        // nothing. Each host clears the value to close itself.
        when (pm5Tool) {
            "walk" -> PM5TestWalkHost(session, radios) { pm5Tool = null }
            "experiments" -> PM5ExperimentsHost(session, radios) { pm5Tool = null }
        }
        // Opened from several places by setting signingIn. A completed sign-in runs refreshTabs.
        if (signingIn) {
            SignInSheet(
                actions = scope.account,
                backendUrl = scope.credentials.backendURL,
                onDismiss = { signingIn = false },
                onSignedIn = { refreshTabs() },
            )
        }
        if (showOptions) {
            // Built once per settings model from the shared state holders, so the sheet's actions
            // can close it, start picking, confirm a drop, open pairing or hide the session.
            val actions = remember(settings) {
                RootSessionOptionsActions(
                    pickingState, confirmDropState, settings, profileRevision, pairingState, context,
                    showingSessionState, appearanceChanged = {}, showOptionsState,
                )
            }
            // Changing profileRevision recreates the dialog, so the sheet's profile-backed fields
            // are read again.
            key(profileRevision.intValue) {
                Dialog(onDismissRequest = { showOptions = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
                    SessionOptionsSheet(
                        state = SessionOptionsState(
                            title = live.activeTemplateTitle,
                            positionLine = sessionPositionLine(live, totals.elapsedSeconds),
                            strip = live,
                            erg = ergLine(connection, false, ergType?.label ?: ""),
                            hr = hrLine(hrm),
                            voiceEnabled = scope.profile.voiceEnabled,
                            metricDisplay = scope.profile.metricDisplay,
                            appearance = scope.profile.appearance,
                            rowingAppearance = scope.profile.rowingAppearance,
                        ),
                        modifier = Modifier.appGround(),
                        actions = actions,
                    )
                }
            }
        }
        // Dropping the template first closes the confirmation, then asks the session to drop its
        // template.
        if (confirmDrop) {
            DropWorkoutConfirmationDialog(
                onDrop = { confirmDrop = false; session.dropTemplate() },
                onCancel = { confirmDrop = false },
            )
        }
        // Ending also hides the live screen, so the tabs show while the save prompt appears.
        if (confirmEnd) {
            EndSessionConfirmationDialog(
                onEnd = { confirmEnd = false; session.end(); showingSession = false },
                onCancel = { confirmEnd = false },
            )
        }
        // Shown while the session reports an ended session; the chosen target, or a discard, goes
        // back to the session model.
        ended?.let { done ->
            SessionSavePromptDialog(
                content = SessionSavePrompt.content(scope.credentials.logbookTargets, scope.credentials.logbooksConnected),
                onSave = { target -> session.save(done, target) },
                onDiscard = { session.discard(done) },
            )
        }
        // Accepting clears the offer, stores the 5 km time for its erg and pushes the benchmarks;
        // dismissing only clears the offer.
        benchmarkOffer?.let { offer ->
            BenchmarkOfferPresenter(
                offer,
                onAccept = { benchmarkOffer = null; settings.setBenchmark(offer.fiveKSeconds, offer.erg); settings.pushBenchmarks() },
                onDismiss = { benchmarkOffer = null },
            )
        }
    }
}
