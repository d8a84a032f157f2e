/*
 * Keeps the Settings tab's screen state in a StateFlow and carries out the actions the tab sends
 * through SettingsActions. Each action changes local fields, the profile or preferences, then
 * calls publish, which rebuilds a whole SettingsState through read from those fields, the
 * credentials, sync status and diagnostics. Network calls run as coroutines on the work scope and
 * publish again when they finish. The init collectors also republish whenever sync status,
 * diagnostics or the PM5 log change. The connection guide is written by refresh, the Logbook
 * actions, answerGuide and guideTest, and guideSeq lets a result that arrives late be dropped once
 * a newer local change has happened.
 */
package app.zenmerex.android.app

import app.zenmerex.android.ble.PM5Log
import app.zenmerex.android.ble.PM5Preferences
import app.zenmerex.android.ble.PM5SampleRate
import app.zenmerex.android.domain.ConnectionGuide
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.MetricDisplay
import app.zenmerex.android.persistence.UserProfile
import app.zenmerex.android.simulator.Simulator
import app.zenmerex.android.sync.AppEnvironment
import app.zenmerex.android.sync.AppEnvironmentController
import app.zenmerex.android.sync.ConnectionGuidePatch
import app.zenmerex.android.sync.LogbookCallback
import app.zenmerex.android.sync.LogbookCallback.Outcome
import app.zenmerex.android.sync.MeProfile
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.sync.SyncCoordinator
import app.zenmerex.android.sync.SyncError
import app.zenmerex.android.ui.settings.ConnectionStatus
import app.zenmerex.android.ui.settings.SettingsActions
import app.zenmerex.android.ui.settings.SettingsState
import app.zenmerex.android.ui.settings.hrResyncNote
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The state of the Settings tab, and the account actions behind it.
 *
 * Covers the account, the heart-rate consent, the simulator, the PM5 settings,
 * the rower benchmarks and the Logbook connection guide.
 */
class SettingsTabModel(
    internal val scope: RealmScope,
    private val environment: AppEnvironmentController,
    private val work: CoroutineScope,
    /** Starts sign-in. */
    private val onSignIn: () -> Unit,
    /** Opens a page of the public site. */
    private val onOpenUrl: (publicPath: String) -> Unit,
    /** Opens the Logbook connect URL and waits for its outcome. */
    private val openLogbook: suspend (publicPath: String) -> LogbookCallback.Outcome,
    internal val simulator: Simulator? = null,
    private val pm5: PM5Preferences? = null,
    private val writeSampleRate: (PM5SampleRate) -> Unit = {},
    /** What the PM5 pairing sequence has been doing. */
    private val log: PM5Log? = null,
    /** Puts text on the clipboard. */
    private val copyText: (String) -> Unit = {},
    /** Opens a URL outside the app. */
    private val openExternal: (String) -> Unit = {},
) : SettingsActions {
    /** The account, or null until it has been loaded. */
    private var account: MeProfile? = null
    // Whether [account] has been fetched; account-bearing rows wait for it.
    private var accountLoaded: Boolean = false
    // True while the Logbook connect flow runs; connectLogbook clears it once an outcome arrives.
    private var authenticating: Boolean = false
    // True while deleteAccount's request is in flight; it is reset whether the delete succeeds or
    // fails.
    private var deleting: Boolean = false
    // The user-facing error message. Failed actions set it, and clearError, connectLogbook and
    // deleteAccount clear it.
    private var error: String? = null
    // Set by copyPM5Log and reset by clearPM5Log.
    private var logCopied: Boolean = false
    /** The captured PM5 pairing diary, copied from [log] when it changes. */
    internal var logLines: List<String> = this.log?.lines ?: emptyList()
    // One flag for both grantHRConsent and withdrawHRConsent, true while either request is in
    // flight.
    private var recordingConsent: Boolean = false
    // Text from hrResyncNote after a manual resync; signOut and a successful withdrawal clear it.
    private var resyncNote: String? = null
    // The first value comes from read() while the model is being constructed; after that, only
    // publish changes it.
    internal val _state = MutableStateFlow(read())
    val state: StateFlow<SettingsState> = _state.asStateFlow()
    /** The Logbook connection guide, seeded from the cache when signed in. */
    internal var guide: ConnectionGuide? =
        if (scope.credentials.isSignedIn) scope.connectionGuide.getGuide() else null
    /** Incremented when the connection guide should be asked for again. */
    private val _connectionGuideRequests = MutableStateFlow(0)
    // Only connectLogbook bumps this, after a Connected outcome.
    val connectionGuideRequests: StateFlow<Int> = _connectionGuideRequests.asStateFlow()
    /**
     * Bumped on every local change to the guide, so a result that arrives after
     * a newer change is dropped.
     */
    internal var guideSeq: Long = 0
    // Blocks a second guideTest while one is running.
    internal var guideTestBusy: Boolean = false
    // The message of the last failed guide test; cleared when a new test starts.
    internal var guideTestError: String? = null

    // StateFlow collectors get the current value first, so each of these also publishes once as
    // soon as it starts.
    init {
        // Republish whenever sync, diagnostics or the PM5 log change.
        work.launch { scope.sync.status.collect { publish() } }
        work.launch { scope.diagnostics.state.collect { publish() } }
        // On each emission it reads watch.lines again rather than using the emitted value.
        log?.let { watch -> work.launch { watch.linesFlow.collect { logLines = watch.lines; publish() } } }
    }

    // --- the PM5 pairing diary ----------------------------------------------

    override fun copyPM5Log() {
        // Does nothing when there is no log.
        log?.let { watch ->
            copyText(watch.textSinceCurrentLaunch)
            logCopied = true
            publish()
        }
    }

    // Resets logCopied as well, so the copied mark does not outlive the lines it refers to.
    override fun clearPM5Log() {
        log?.clear()
        logLines = emptyList()
        logCopied = false
        publish()
    }

    // There is no publish here. The diagnostics collector in init republishes when the state
    // changes.
    override fun setDiagnosticsEnabled(enabled: Boolean) {
        scope.diagnostics.setEnabled(enabled)
    }

    override fun sendDiagnosticsNow() {
        // Uploads the queued diagnostics now, tagged as a manual send.
        scope.diagnostics.flush(DiagnosticsUploader.Reason.MANUAL)
    }

    /** Republishes, then loads the account and the connection guide when signed in. */
    fun refresh(): Job =
        work.launch {
            // Publishes first, so the signed-out case still reflects the current credentials.
            publish()
            if (!scope.credentials.isSignedIn) return@launch
            // A failed fetch is ignored: account and accountLoaded keep their old values, and the
            // guide refresh below still runs.
            runCatching { scope.client.fetchMe() }.onSuccess { me ->
                account = me
                accountLoaded = true
                // Passes the server's consent flag into the local consent state, marked as fresh.
                scope.hrConsent.follow(me.hasHRConsent, fresh = true)
                publish()
            }
            // Runs after the account fetch, whatever its outcome.
            refreshConnectionGuide()
        }

    private suspend fun refreshConnectionGuide() {
        // Dropped if the guide changed locally while this was in flight.
        val ask = guideSeq
        // A null result leaves the current guide untouched.
        scope.connectionGuide.sync()?.let { fetched ->
            if (ask == guideSeq) {
                guide = fetched
                publish()
            }
        }
    }

    internal fun publish() {
        // Replaces the whole value. StateFlow skips emitting when the new state equals the old
        // one.
        _state.value = read()
    }

    private fun read(): SettingsState {
        val c = scope.credentials
        val profile = scope.profile
        // The current erg type picks which erg's 5k benchmark and summary are shown.
        val pb5ErgType = profile.currentErgType

        val signedIn = c.isSignedIn
        val sync = scope.sync.status.value
        val diagnostics = scope.diagnostics.state.value
        // When there is no simulator or PM5 preferences, fixed defaults are used: 200 W, a
        // quarter-second rate and 0.20 s of lag. Leaderboard visibility is the inverse of the
        // server's opt-out.
        return SettingsState(
            isSignedIn = signedIn,
            loginEnabled = c.loginEnabled,
            account = account,
            connection =
                when {
                    // Being signed out takes precedence over syncing, and syncing takes precedence
                    // over showing the username.
                    !signedIn -> ConnectionStatus.SignedOut
                    sync.state is SyncCoordinator.State.Syncing -> ConnectionStatus.Syncing
                    else -> ConnectionStatus.SignedIn(c.username)
                },
            pendingCount = sync.pendingCount,
            lastSyncedAt = sync.lastSyncedAt,
            lastError = sync.lastError,
            pb5kSeconds = profile.pb5kSeconds(pb5ErgType),
            ergType = pb5ErgType,
            otherBenchmarks = profile.otherBenchmarksSummary(pb5ErgType),
            benchmarks = profile.allBenchmarks(),
            logbookConnected = account?.logbookConnected ?: false,
            isAuthenticating = authenticating,
            metricDisplay = profile.metricDisplay,
            voiceEnabled = profile.voiceEnabled,
            appearance = profile.appearance,
            rowingAppearance = profile.rowingAppearance,
            showOnLeaderboards = !(account?.leaderboardOptOut ?: false),
            hrConsented = account?.hasHRConsent ?: false,
            recordingHRConsent = recordingConsent,
            hrResyncNote = resyncNote,
            isReviewer = c.isReviewer,
            simulatorRunning = simulator?.isRunning?.value ?: false,
            simulatorAverageWatts = simulator?.averageWatts ?: 200,
            pm5SampleRate = pm5?.sampleRate ?: PM5SampleRate.QuarterSecond,
            lcdRenderLag = pm5?.lcdRenderLagSeconds ?: 0.20,
            dropNextSplit = simulator?.dropNextSplit ?: false,
            showsDeveloperTools = c.showsDeveloperTools,
            isNonProductionBuild = c.isNonProductionBuild,
            environment = environment.active,
            environmentIsSwitchable = environment.isSwitchable,
            deletingAccount = deleting,
            accountLoaded = accountLoaded,
            pm5Log = logLines,
            logCopied = logCopied,
            errorMessage = error,
            diagnosticsEnabled = diagnostics.isEnabled,
            diagnosticsQueued = diagnostics.queued,
            diagnosticsSent = diagnostics.sent,
            diagnosticsLastSentAt = diagnostics.lastSentAt?.toEpochMilli(),
            diagnosticsError = diagnostics.lastError,
            guide = guide,
            guideTestBusy = guideTestBusy,
            guideTestError = guideTestError,
        )
    }

    // --- benchmarks ---------------------------------------------------------

    override fun setBenchmark(seconds: Int?, erg: ErgType) {
        // Skips values that haven't changed.
        if (seconds == scope.profile.pb5kSeconds(erg)) return
        // This stores the value locally only; pushBenchmarks sends it to the server.
        scope.profile.setPB5kSeconds(seconds, erg)
        publish()
    }

    override fun setCurrentErgType(erg: ErgType) {
        scope.profile.currentErgType = erg
        publish()
    }

    override fun pushBenchmarks() {
        // Does nothing when signed out or when no erg has unpushed benchmarks.
        if (!scope.credentials.isSignedIn) return
        if (scope.profile.unpushedBenchmarkErgs().isEmpty()) return
        work.launch {
            // Fetches the server's current values first. On failure it returns without publishing
            // or setting an error.
            val me = runCatching { scope.client.fetchMe() }.getOrNull() ?: return@launch
            // The returned map's keys are the ergs to push, and they are marked as pushed after
            // success.
            val body = scope.profile.reconcileBenchmarks(me.pb5kByErg)
            // Nothing differs from the server: just keep the fresh account.
            if (body.isEmpty()) { account = me; publish(); return@launch }

            // A failed push sets no error and leaves the benchmarks unpushed, so a later call
            // tries again.
            runCatching { scope.client.setBenchmarks(body) }
                .onSuccess {
                    scope.profile.markBenchmarksPushed(body.keys)
                    account = it
                }
            publish()
        }
    }

    // --- the simulator ------------------------------------------------------

    override fun startSimulator() {
        // Without a simulator, this only republishes.
        simulator?.start()
        publish()
    }

    /** Changes the rate the PM5 link asks for. */
    override fun setPm5SampleRate(rate: PM5SampleRate) {
        pm5?.sampleRate = rate
        // Stores the rate in the preferences and also hands it to writeSampleRate.
        writeSampleRate(rate)
        publish()
    }

    override fun setLcdRenderLag(seconds: Double) {
        pm5?.lcdRenderLagSeconds = seconds
        publish()
    }

    override fun setSimulatorAverageWatts(watts: Int) {
        simulator?.averageWatts = watts
        publish()
    }

    override fun stopSimulator() {
        simulator?.stop()
        publish()
    }

    // --- account actions ----------------------------------------------------

    override fun signIn() = onSignIn()

    override fun signOut() {
        work.launch {
            // The local account fields are cleared only after the suspending sign-out returns.
            scope.account.signOut()
            account = null
            accountLoaded = false
            resyncNote = null
            // guideSeq is not bumped here, so a guide refresh still in flight can set the guide
            // again.
            guide = null
            publish()
        }
    }

    override fun syncNow() = scope.sync.retryAll()

    override fun connectLogbook() {
        // Publishes the busy state before the coroutine starts, so the UI reacts at once.
        authenticating = true
        error = null
        publish()

        work.launch {
            val outcome = connectLogbookNow()
            authenticating = false
            // Only a Failed outcome leaves an error; any other outcome clears it.
            error = (outcome as? Outcome.Failed)?.message
            if (outcome == Outcome.Connected) {
                // Marks the guide connected right away, starting from a default guide when none is
                // held.
                guide = (guide ?: ConnectionGuide()).copy(logbookConnected = true)
                _connectionGuideRequests.value += 1
            }
            // refresh launches its own job, which is not joined.
            refresh()
        }
    }

    override fun openLogbookApplications() {
        // The URL is read from the published state. A null or blank URL does nothing.
        val url = state.value.connectionGuide.logbookApplicationsUrl?.takeIf { it.isNotBlank() } ?: return
        openExternal(url)
    }

    override fun answerGuide(patch: ConnectionGuidePatch) {
        val prior = state.value.connectionGuide
        // Applies the patch locally first, then bumps and captures the sequence number.
        guide = patch.applied(to = prior)
        guideSeq += 1
        val ask = guideSeq
        publish()
        work.launch {
            // The server's answer replaces the guide only if no newer local change came in. For
            // example, two quick answers capture 5 and 6, so the reply to 5 is dropped.
            val fresh = scope.connectionGuide.answer(patch, on = prior)
            if (ask == guideSeq) {
                guide = fresh
                publish()
            }
        }
    }

    override fun guideTest(remove: Boolean) {
        // Any call made while a test is running is ignored.
        if (guideTestBusy) return
        guideTestBusy = true
        guideTestError = null
        // Bumping the sequence number here also voids any refresh or answer that is still in
        // flight.
        guideSeq += 1
        val ask = guideSeq
        publish()
        work.launch {
            val result = runCatching { if (remove) scope.connectionGuide.removeTest() else scope.connectionGuide.sendTest() }
            // A success counts only if the test is still the latest change. A failure message is
            // recorded either way.
            if (ask == guideSeq) {
                result.onSuccess { guide = it }
            }
            result.onFailure { guideTestError = it.message }
            // The busy flag is cleared after either outcome.
            guideTestBusy = false
            publish()
        }
    }

    /** Asks for the Logbook connect URL and opens it. */
    suspend fun connectLogbookNow(): Outcome {
        // If the URL cannot be fetched, it returns Failed without calling openLogbook.
        val url = runCatching { scope.account.logbookConnectURL() }.getOrNull()
            ?: return Outcome.Failed("Couldn't start the connection. Try again.")
        return openLogbook(url)
    }

    override fun disconnectLogbook() {
        work.launch {
            runCatching { scope.client.disconnectLogbook() }
                .onSuccess { guide = guide?.copy(logbookConnected = false) }
                .onFailure { error = message(it, "Couldn't disconnect the Logbook. Try again.") }
            refresh()
        }
    }

    // Opens the root path of the public site.
    override fun openDashboard() = onOpenUrl("/")

    override fun openLegal(path: String) = onOpenUrl(path)

    override fun setOnLeaderboards(on: Boolean) {
        // Stored on the server as an opt-out.
        patch { it.setLeaderboardOptOut(!on) }
    }

    /** The pending debounced display-name save, if any. */
    private var displayNameSave: Job? = null

    // Edits are ignored until the account has loaded.
    override fun setDisplayName(name: String) {
        if (!accountLoaded) return
        // Typing "Al" and then "Ali" within 600 ms cancels the first save, so only "Ali" is sent,
        // 600 ms after the last edit.
        displayNameSave?.cancel()
        displayNameSave = work.launch {
            delay(DISPLAY_NAME_DEBOUNCE_MS)
            // Once the delay has passed, the save is no longer cancelled by later edits while its
            // request runs.
            displayNameSave = null
            val result = runCatching { scope.client.setDisplayName(name) }
            result.getOrNull()?.let { account = it }
            result.onFailure { error = message(it, "Couldn't save that. Try again.") }
            publish()
        }
    }

    override fun grantHRConsent() {
        // The flag is published before the request so the UI can show that it is busy.
        recordingConsent = true
        publish()
        work.launch {
            runCatching { scope.client.recordHRConsent() }
                .onSuccess {
                    scope.hrConsent.follow(it, fresh = true)
                    // Resends heart-rate sessions now that consent is recorded; the count is not
                    // shown.
                    resyncHeartRateSessions()
                }
                .onFailure { error = message(it, "Couldn't record that. Try again.") }
            // Cleared after either outcome, then refresh reloads the account.
            recordingConsent = false
            refresh()
        }
    }

    override fun withdrawHRConsent() {
        recordingConsent = true
        publish()
        work.launch {
            runCatching { scope.client.withdrawHRConsent() }
                .onSuccess {
                    scope.hrConsent.follow(it, fresh = true)
                    // Clears the consent on the cached account right away.
                    account = account?.copy(hrConsentSince = null)
                    // Strip heart rate from uploads still waiting in the queue.
                    runCatching { scope.sync.eraseHeartRateFromPendingUploads() }
                        .onFailure { error = it.message }
                    // And from the sessions kept on the device.
                    runCatching { scope.sessions.eraseAllHeartRate() }
                        .onFailure { error = it.message }
                    // Runs even if an erase step failed. Those failures set error to the raw
                    // exception message.
                    resyncNote = null
                }
                .onFailure { error = message(it, "Couldn't withdraw that. Try again.") }
            recordingConsent = false
            refresh()
        }
    }

    /** Resends the kept sessions that carry heart rate. */
    override fun resyncHeartRate() {
        work.launch {
            val resent = resyncHeartRateSessions()
            // Turns the number of resent sessions into the note that the tab shows.
            resyncNote = hrResyncNote(resent)
            publish()
        }
    }

    private suspend fun resyncHeartRateSessions(): Int {
        // Without consent, nothing is sent and the result is 0.
        if (!scope.hrConsent.allowed) return 0
        // If loading the sessions fails, the result is 0. Only sessions with a heart-rate average
        // are kept.
        val sessions = runCatching { scope.sessions.fetchAllForUpload() }
            .getOrElse { return 0 }
            .filter { it.session.heartRateStats.average != null }
        sessions.forEach {
            scope.sync.syncSession(
                it.session, it.templateId, it.templateTitle,
                it.effortRatio, it.runs, it.logbookTarget,
            )
        }
        // Counts the sessions handed to syncSession; its result is not checked.
        return sessions.size
    }

    override fun setVoiceEnabled(on: Boolean) {
        scope.profile.voiceEnabled = on
        publish()
    }

    override fun setMetricDisplay(display: MetricDisplay) {
        scope.profile.metricDisplay = display
        publish()
        // Also sent to the server; marked as pushed only once it is accepted.
        work.launch {
            // A failed send stays unmarked and shows no error.
            runCatching { scope.client.setMetricDisplay(display.raw) }
                .onSuccess { scope.profile.markMetricDisplayPushed() }
        }
    }

    override fun setAppearance(appearance: UserProfile.Appearance) {
        scope.profile.appearance = appearance
        publish()
    }

    override fun setRowingAppearance(appearance: UserProfile.RowingAppearance) {
        scope.profile.rowingAppearance = appearance
        publish()
    }

    override fun deleteAccount(confirmEmail: String) {
        // Shows the busy state before the request starts.
        deleting = true
        // A new attempt starts without the previous one's error.
        error = null
        publish()
        work.launch {
            runCatching { scope.client.deleteAccount(confirmEmail) }
                .onSuccess {
                    // Signs out with the deleted flag after the server accepts the delete.
                    scope.account.signOut(accountDeleted = true)
                }
                .onFailure { error = message(it, "Couldn't delete the account. Try again.") }
            // Reset whatever happened, so a failed attempt can be retried.
            deleting = false
            // The account is cleared even after a failed delete; the refresh below loads it again
            // (signed out, it only republishes).
            account = null
            // After either outcome, the account is cleared and published before refresh starts.
            accountLoaded = false
            publish()
            refresh()
        }
    }

    /** Switches the app to [env]. */
    override fun switchEnvironment(env: AppEnvironment) { environment.switchTo(env) }

    /** Resets the onboarding flag so the carousel is shown again. */
    override fun replayCarousel() {
        // Does not publish; only the profile flag changes.
        scope.profile.onboardingComplete = false
    }

    override fun clearError() {
        error = null
        publish()
    }

    // --- helpers --------------------------------------------------------------

    private fun patch(write: suspend (SyncClient) -> MeProfile) {
        // Hands the shared client to the write. On success, the returned profile becomes the
        // account and marks it loaded.
        work.launch {
            val result = runCatching { write(scope.client) }
            result.getOrNull()?.let { account = it; accountLoaded = true }
            result.onFailure { error = message(it, "Couldn't save that. Try again.") }
            publish()
        }
    }

    // Uses a SyncError's server detail, then its message. Any other error, or a SyncError with
    // neither, gets the fallback.
    private fun message(e: Throwable, fallback: String): String =
        (e as? SyncError)?.let { it.serverDetail ?: it.message } ?: fallback

    private companion object {
        /**
         * How long setDisplayName waits after the last edit before saving.
         */
        const val DISPLAY_NAME_DEBOUNCE_MS = 600L
    }
}
