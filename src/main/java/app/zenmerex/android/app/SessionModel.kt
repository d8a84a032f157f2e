package app.zenmerex.android.app

import app.zenmerex.android.ble.CSAFEOpcodes
import app.zenmerex.android.ble.PM5DataStream
import app.zenmerex.android.ble.PM5Log
import app.zenmerex.android.ble.PM5Preferences
import app.zenmerex.android.ble.PM5ProgramLoad
import app.zenmerex.android.ble.PM5ProgramLoader
import app.zenmerex.android.domain.CalorieTracker
import app.zenmerex.android.domain.CueScheduler
import app.zenmerex.android.domain.CueVoice
import app.zenmerex.android.domain.DistanceTracker
import app.zenmerex.android.domain.Duration
import app.zenmerex.android.domain.EffortAdjustment
import app.zenmerex.android.domain.ErgAtStart
import app.zenmerex.android.domain.ErgClockSync
import app.zenmerex.android.domain.ErgClockTracker
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.IntervalCues
import app.zenmerex.android.domain.IntervalEngine
import app.zenmerex.android.domain.IntervalKind
import app.zenmerex.android.domain.LapTracker
import app.zenmerex.android.domain.LiveTick
import app.zenmerex.android.domain.MonotonicNanos
import app.zenmerex.android.domain.PM5Snapshot
import app.zenmerex.android.domain.PerformedRun
import app.zenmerex.android.domain.PlanlessWorkout
import app.zenmerex.android.domain.PowerMath
import app.zenmerex.android.domain.PreparedInterval
import app.zenmerex.android.domain.RunCompletion
import app.zenmerex.android.domain.RunPhase
import app.zenmerex.android.domain.SegmentRole
import app.zenmerex.android.domain.SessionAdvance
import app.zenmerex.android.domain.SessionClock
import app.zenmerex.android.domain.SessionEvent
import app.zenmerex.android.domain.SessionRecorder
import app.zenmerex.android.domain.SessionRunner
import app.zenmerex.android.domain.WorkoutProgram
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.persistence.SessionJournal
import app.zenmerex.android.persistence.UserProfile
import app.zenmerex.android.simulator.Simulator
import app.zenmerex.android.ui.connect.DeviceRadios
import app.zenmerex.android.ui.live.LiveEventLinks
import app.zenmerex.android.ui.live.LiveMetrics
import app.zenmerex.android.ui.live.LiveSessionState
import app.zenmerex.android.ui.live.SessionSavePrompt
import app.zenmerex.android.ui.live.SessionTotals
import java.time.Clock
import java.time.Instant
import java.time.LocalTime
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** The lower-case name of a phase, as written to the log. */
private val IntervalKind.logName: String get() = name.lowercase()

/**
 * The live rowing session. PM5 telemetry from [DeviceRadios.stream] goes into the [SessionRunner]
 * (recording, phases), the [IntervalEngine] (where the workout stands) and the [LapTracker]
 * (laps); a workout is programmed onto the PM5 (or played by the demo erg) and the state is
 * published as [state], [metrics] and [totals]. The recording is journalled as it goes, and an
 * ended session is handed to [persist], after the save prompt when [SessionSavePrompt] asks.
 *
 * Events arrive on the radio's thread and are handled, in order, on [scope]; every other member
 * is called from [scope]'s thread as well.
 */
class SessionModel(
    private val radios: DeviceRadios,
    private val loader: PM5ProgramLoader,
    pm5Preferences: PM5Preferences,
    private val profile: UserProfile,
    private val journal: SessionJournal,
    private val scope: CoroutineScope,
    /** Saves an ended session and hands it to sync (see [saveAndSync]). */
    private val persist: suspend (EndedSession) -> Unit,
    /** The account's Logbook targets, for the save prompt. */
    private val logbookTargets: () -> List<String> = { emptyList() },
    private val heartRateAllowed: () -> Boolean = { true },
    private val live: LiveBroadcaster? = null,
    /** The demo erg: when it runs, a started session plays on it instead of a PM5 program. */
    private val simulator: Simulator? = null,
    /** Voice and clock for spoken cues, used while the voice setting is on. */
    private val voice: CueVoice? = null,
    private val cueScheduler: CueScheduler? = null,
) {
    private val stream: PM5DataStream get() = radios.stream
    private val applySampleRate = ApplySampleRate(pm5Preferences, radios)
    private val lcdRenderLag: () -> Double = { pm5Preferences.lcdRenderLagSeconds }
    private val wall: Clock = Clock.systemUTC()
    private val clock = SessionClock(MonotonicNanos.systemNanoTime, wall)
    private val recorder = SessionRecorder(heartRateAllowed, wall)
    private val calories = CalorieTracker()

    internal val runner = SessionRunner(
        clock,
        recorder,
        wall,
        strapBpm = { radios.hrm.currentBpm.value },
        heartRateAllowed = heartRateAllowed,
        calories = { calories.calories.takeIf { it > 0 } },
    )
    internal val engine = IntervalEngine()
    internal val laps = LapTracker()
    private val distance = DistanceTracker()
    private val ergClock = ErgClockTracker()
    private val workClockSync = ErgClockSync()
    private val perf = LivePerfMeter()
    private var cues: IntervalCues? = null

    /** Bumped for every program sent; only the newest program's job owns the flag and the rate. */
    internal var programGeneration = 0
    internal var programJob: Job? = null
    /** In free mode, whether the PM5's own average pace covers just the free stretch. */
    internal var freeErgAverageCoversMore = true
    /** (seconds, metres) of the open free segment covered by the PM5's own splits. */
    internal var freeSplitCoverage: Pair<Double, Double> = 0.0 to 0.0

    private var programming = false
    private var fitFailure: String? = null
    private var template: WorkoutTemplate? = null
    private var openRun: SessionJournal.OpenRun? = null
    private val runs = mutableListOf<PerformedRun>()
    private var lastTemplate: WorkoutTemplate? = null
    private var lastEffortRatio: Double? = null
    /** Index of the first open work step, where the program on the PM5 stops; null when none. */
    private var openWorkAt: Int? = null
    /** The current open step is rowed without a program; leaving it programs the rest. */
    private var appDrivenForOpenStep = false
    /** The next first stroke starts the run: origins are taken there. */
    private var awaitingRunStart = false

    // Timestamps in monotonic seconds (see nowSeconds).
    private var generalStatusAt: Double? = null
    private var broadcastGapEma = SessionMetrics.INITIAL_BROADCAST_GAP
    private var lastStrokeAt: Double? = null
    private var restAnchor: Pair<Double, Double>? = null
    private var currentIntervalStartedAt: Double? = null
    private var lastWorkoutState: CSAFEOpcodes.WorkoutState.Kind? = null
    /** The measured (seconds, metres) of the current step, taken just before the engine may advance. */
    private var spanBefore: Pair<Double, Double> = 0.0 to 0.0
    private val window = ArrayDeque<WindowSample>()
    private var workoutEndedJob: Job? = null
    private var ticker: Job? = null

    private val _state = MutableStateFlow(LiveSessionState(phase = RunPhase.Idle))
    val state: StateFlow<LiveSessionState> = _state.asStateFlow()
    private val _metrics = MutableStateFlow(LiveMetrics())
    val metrics: StateFlow<LiveMetrics> = _metrics.asStateFlow()
    private val _totals = MutableStateFlow(SessionTotals())
    val totals: StateFlow<SessionTotals> = _totals.asStateFlow()
    /** An ended session waiting for the save prompt's answer ([save] or [discard]). */
    private val _ended = MutableStateFlow<EndedSession?>(null)
    val ended: StateFlow<EndedSession?> = _ended.asStateFlow()

    val isActive: Boolean get() = runner.isSessionActive

    private class Arrival(val event: SessionEvent, val at: Instant, val mono: Double)
    private class WindowSample(val at: Double, val metres: Double, val watts: Int)

    private val arrivals = Channel<Arrival>(Channel.UNLIMITED)
    private val onEvent: (SessionEvent) -> Unit = { event ->
        perf.arrived(event)
        arrivals.trySend(Arrival(event, wall.instant(), nowSeconds()))
    }

    init {
        engine.onBoundary = { completed, _, _ -> onBoundary(completed) }
        engine.onAllIntervalsComplete = { finishIntoFree() }
        stream.onEvent = onEvent
        scope.launch { for (arrival in arrivals) handle(arrival) }
    }

    // MARK: - Starting

    /** Starts a session with [template], or loads it onto the running one. */
    fun startWorkout(
        template: WorkoutTemplate,
        effort: EffortAdjustment = EffortAdjustment.normal,
        skipWarmup: Boolean = false,
    ) {
        if (!runner.isSessionActive) beginSession()
        loadTemplate(template, effort, skipWarmup)
    }

    /** Starts a session as a free row; on a running session, drops to a plain row. */
    fun startFreeRow() {
        if (runner.isSessionActive) {
            if (!dropTemplate()) enterJustRowForFree()
            return
        }
        beginSession()
        if (simulatorRunning) simulator?.playFree()
        publish()
    }

    /** Loads [template] onto the running session (or starts one) and programs it onto the PM5. */
    fun loadTemplate(
        template: WorkoutTemplate,
        effort: EffortAdjustment = EffortAdjustment.normal,
        skipWarmup: Boolean = false,
    ) {
        if (!runner.isSessionActive) return startWorkout(template, effort, skipWarmup)
        closeRun()
        laps.finishFreeSegment(sessionErgSeconds(), sessionMetres())
        val pb5k = profile.pb5kSeconds
        val resolved = ErgAtStart.resolvingErg(template, connectedErgTypeOrNull(), profile.currentErgType)
        val adjusted = effort.apply(resolved, pb5k)
        var intervals = adjusted.flattenedIntervals()
        if (skipWarmup) {
            intervals = intervals.dropWhile { it.role == SegmentRole.Warmup }.mapIndexed { i, it -> it.copy(index = i) }
        }
        this.template = adjusted
        lastTemplate = adjusted
        lastEffortRatio = effort.ratio
        openWorkAt = null
        appDrivenForOpenStep = false
        laps.beginNewRun()
        engine.reset()
        engine.start(intervals, snapshotNow())
        currentIntervalStartedAt = nowSeconds()
        restAnchor = null
        val opened = SessionJournal.OpenRun(adjusted.id, adjusted.title, wall.instant(), effort.ratio)
        openRun = opened
        journal.noteRunOpened(opened)
        // A workout loaded onto a running session waits for its own first stroke.
        if (runner.runPhase != RunPhase.Armed) runner.rearm()
        awaitingRunStart = true
        cues?.armed()
        live?.begin(adjusted.id) { seq, sessionId -> liveTick(seq, sessionId) }
        PM5Log.add("[SessionModel] loaded ${adjusted.title}: ${intervals.size} steps")
        programRemaining()
        publish()
    }

    /** Drops the loaded workout and carries on as a free row. False when there was none. */
    fun dropTemplate(): Boolean {
        if (template == null) return false
        closeRun()
        template = null
        openWorkAt = null
        appDrivenForOpenStep = false
        engine.reset()
        laps.startFreeSegment(sessionErgSeconds(), sessionMetres())
        freeErgAverageCoversMore = false
        freeSplitCoverage = 0.0 to 0.0
        restAnchor = null
        val inFlight = programJob
        inFlight?.cancel()
        if (simulatorRunning) {
            simulator?.playFree()
        } else if (radios.programmer.isAttached) {
            programJob = scope.launch { exitAfterJob(inFlight, loader) }
        }
        PM5Log.add("[SessionModel] workout dropped — free row")
        publish()
        return true
    }

    /** Restarts the free row as a fresh segment (the erg's Just Row from zero). */
    fun enterJustRowForFree() {
        if (!runner.isSessionActive) return
        laps.finishFreeSegment(sessionErgSeconds(), sessionMetres())
        laps.startFreeSegment(sessionErgSeconds(), sessionMetres())
        freeErgAverageCoversMore = false
        freeSplitCoverage = 0.0 to 0.0
        if (simulatorRunning) simulator?.restartJustRow()
        publish()
    }

    private fun beginSession() {
        _ended.value = null
        distance.reset()
        ergClock.reset()
        workClockSync.reset()
        calories.reset()
        laps.reset()
        engine.reset()
        window.clear()
        runs.clear()
        template = null
        lastTemplate = null
        lastEffortRatio = null
        openRun = null
        fitFailure = null
        openWorkAt = null
        appDrivenForOpenStep = false
        generalStatusAt = null
        broadcastGapEma = SessionMetrics.INITIAL_BROADCAST_GAP
        lastStrokeAt = null
        restAnchor = null
        currentIntervalStartedAt = null
        lastWorkoutState = null
        freeErgAverageCoversMore = true
        freeSplitCoverage = 0.0 to 0.0
        recorder.journal = { journal.append(it) }
        runner.start(wall.instant())
        recorder.session?.let { journal.begin(it.id, it.startedAt, it.timeZoneIdentifier) }
        cues = buildCues()
        awaitingRunStart = true
        perf.start()
        scope.launch { setFastSampleRate(true) }
        ticker?.cancel()
        ticker = scope.launch {
            while (isActive) {
                delay(TICK_MILLIS)
                tick()
            }
        }
        PM5Log.add("[SessionModel] session started")
    }

    /** IntervalCues for this session when the voice setting is on; the engine's cue hooks otherwise stay empty. */
    private fun buildCues(): IntervalCues? {
        engine.onUpcoming = null
        engine.onCountdown = null
        val voice = voice ?: return null
        val scheduler = cueScheduler ?: return null
        if (!profile.voiceEnabled) return null
        return IntervalCues(
            voice,
            scheduler,
            pb5kSeconds = { profile.pb5kSeconds },
            display = { profile.metricDisplay },
            log = { PM5Log.add(it) },
        ).also {
            it.bind(engine)
            it.armed()
        }
    }

    // MARK: - Controls

    fun pauseOrResume() {
        if (runner.isPaused) resume() else pause()
    }

    /** A manual pause: only [resume] ends it, rowing doesn't. */
    fun pause() {
        if (runner.runPhase != RunPhase.Rowing) return
        runner.pause()
        cues?.paused()
        publish()
    }

    fun resume() {
        val before = runner.runPhase
        runner.resume()
        if (before == RunPhase.Paused && runner.runPhase == RunPhase.Rowing) cues?.resumed()
        if (before == RunPhase.Armed && runner.runPhase == RunPhase.Rowing) startedRowing(nowSeconds())
        publish()
    }

    /** While paused, skips the current step (and the rests right after it). */
    fun skipToNextPhase() {
        val current = engine.currentInterval ?: return
        val now = nowSeconds()
        val (seconds, metres) = currentSpan(now)
        val rearm = SessionAdvance.rearm(engine.intervals, engine.currentIndex, true, seconds, metres) ?: return
        laps.skipCurrentLap(current, seconds, metres, template?.title)
        when (rearm) {
            is SessionAdvance.Rearm.Tail -> {
                for (i in engine.currentIndex + 1 until rearm.newIndex) {
                    laps.appendSkippedInterval(engine.intervals[i], template?.title)
                }
                engine.skip(rearm.newIndex)
                moveOriginTo(snapshotNow())
                currentIntervalStartedAt = now
                restAnchor = null
                engine.currentInterval?.let { cues?.skippedTo(it) }
                PM5Log.add("[SessionModel] skipped ${current.kind.logName} ${current.index} → step ${rearm.newIndex}")
                if (engine.pm5SyncEnabled || appDrivenForOpenStep) programRemaining()
            }
            is SessionAdvance.Rearm.FinishIntoFree -> {
                engine.skip(engine.intervals.size)
                finishIntoFree()
            }
        }
        publish()
    }

    /** Ends the current step now (an open step, or one the PM5 can't end); the rest is programmed. */
    fun advanceToNextInterval() {
        val current = engine.currentInterval ?: return
        val reprogram = engine.pm5SyncEnabled || appDrivenForOpenStep
        spanBefore = currentSpan(nowSeconds())
        engine.advanceManually(snapshotNow())
        PM5Log.add("[SessionModel] next: left ${current.kind.logName} ${current.index}")
        if (engine.currentInterval != null && reprogram) programRemaining()
        publish()
    }

    fun dismissFitFailure() {
        fitFailure = null
        publish()
    }

    /** The live screen drew a frame (for [LivePerfMeter]). */
    fun frameDrawn() = perf.drawn()

    // MARK: - Ending

    /**
     * Ends the session. A session worth asking about is published on [ended] for the save prompt;
     * any other is saved at once. A session that never rowed is dropped. Returns the ended session.
     */
    fun end(): EndedSession? {
        if (!runner.isSessionActive) return null
        closeRun()
        laps.finishFreeSegment(sessionErgSeconds(), sessionMetres())
        workoutEndedJob?.cancel()
        ticker?.cancel()
        val inFlight = programJob
        inFlight?.cancel()
        if (runs.isNotEmpty() && !simulatorRunning && radios.programmer.isAttached) {
            programJob = scope.launch { exitAfterJob(inFlight, loader) }
        }
        cues?.ended()
        cues = null
        perf.stop()
        val session = runner.end(wall.instant())
        journal.close()
        engine.reset()
        template = null
        openWorkAt = null
        appDrivenForOpenStep = false
        publish()
        PM5Log.add("[SessionModel] session ended")
        if (session == null) return null
        if (session.activeSeconds == null) {
            // Never rowed: nothing to keep.
            journal.clearIfHolds(session.id)
            return null
        }
        val ended = EndedSession(
            session = session.copy(ergType = session.ergType ?: lastTemplate?.ergType),
            template = lastTemplate,
            performedRuns = runs.toList(),
            effortRatio = lastEffortRatio,
        )
        if (SessionSavePrompt.asks(ended.activeSeconds, logbookTargets())) {
            _ended.value = ended
        } else {
            save(ended, null)
        }
        return ended
    }

    /** Saves [ended] (the prompt's Save row, with its Logbook target) and clears its journal. */
    fun save(ended: EndedSession, logbookTarget: String?) {
        if (_ended.value == ended) _ended.value = null
        val final = ended.copy(logbookTarget = logbookTarget)
        scope.launch {
            runCatching { persist(final) }
                .onSuccess { journal.clearIfHolds(final.session.id) }
                .onFailure { PM5Log.add("[SessionModel] save failed: $it — the journal keeps it") }
        }
    }

    /** Discards [ended] (the prompt's Discard). */
    fun discard(ended: EndedSession) {
        if (_ended.value == ended) _ended.value = null
        journal.clearIfHolds(ended.session.id)
        PM5Log.add("[SessionModel] session discarded")
    }

    /** Stops listening to the stream. */
    fun close() {
        // A newer model may already listen to the stream.
        if (stream.onEvent === onEvent) stream.onEvent = null
        arrivals.close()
        ticker?.cancel()
        workoutEndedJob?.cancel()
    }

    // MARK: - Programming (see dispatchProgram)

    internal fun setProgramming(on: Boolean) {
        programming = on
        runner.isProgrammingErg = on
        publish()
    }

    internal suspend fun setFastSampleRate(fast: Boolean) {
        if (simulatorRunning) return
        applySampleRate(fast)
    }

    internal fun raiseFitFailure(reason: String) {
        fitFailure = reason
        PM5Log.add("[SessionModel] PM5 fit: $reason")
        publish()
    }

    internal fun sessionErgSeconds(): Double = ergClock.total(stream.latest.value.generalStatus?.elapsedSeconds)

    internal fun sessionMetres(): Double = distance.total(stream.latest.value.generalStatus?.distanceMeters)

    private val simulatorRunning: Boolean get() = simulator?.isRunning?.value == true

    /** Puts the steps from the current one on the erg: the demo erg plays them, a PM5 gets a program. */
    private fun programRemaining() {
        val remaining = engine.remainingIntervals()
        if (remaining.isEmpty()) return
        appDrivenForOpenStep = false
        if (simulatorRunning) {
            openWorkAt = null
            simulator?.startPlan(remaining)
            engine.setPM5Sync(true)
            engine.resetOriginToZero()
            return
        }
        when (val route = SessionAdvance.route(remaining, engine.currentIndex)) {
            null -> return
            SessionAdvance.Route.OpenStepJustRow -> {
                openWorkAt = null
                appDriven(openStep = true)
            }
            is SessionAdvance.Route.Segment -> {
                openWorkAt = route.openWorkAt
                when (val load = PM5ProgramLoad.prepare(WorkoutProgram.build(route.segment, profile.pb5kSeconds))) {
                    is PM5ProgramLoad.Ready -> sendProgram(load.load)
                    is PM5ProgramLoad.Unfit -> {
                        raiseFitFailure(load.reason)
                        appDriven(openStep = false)
                    }
                    is PM5ProgramLoad.AppDriven -> {
                        PM5Log.add("[SessionModel] ${load.reason}")
                        appDriven(openStep = false)
                    }
                }
            }
        }
    }

    private fun appDriven(openStep: Boolean) {
        engine.setPM5Sync(false)
        appDrivenForOpenStep = openStep
        moveOriginTo(snapshotNow())
    }

    private fun sendProgram(load: PM5ProgramLoader.Load) {
        engine.setPM5Sync(false)
        val previous = programJob
        programGeneration += 1
        val generation = programGeneration
        programJob = scope.launch { dispatchProgram(previous, loader, load, generation, pm5Sync = true) }
    }

    // MARK: - Events

    private fun handle(arrival: Arrival) {
        if (!runner.isSessionActive) return
        val now = arrival.mono
        val event = arrival.event
        val before = runner.runPhase
        runner.ingest(event, arrival.at)
        if (before == RunPhase.Armed && runner.runPhase == RunPhase.Rowing) startedRowing(now)
        if (before == RunPhase.Paused && runner.runPhase == RunPhase.Rowing) cues?.resumed()
        val latest = stream.latest.value
        when (event) {
            is SessionEvent.GeneralStatus -> onGeneralStatus(event, latest, now)
            is SessionEvent.StrokeData -> lastStrokeAt = now
            is SessionEvent.AdditionalStrokeData -> if (runner.runPhase == RunPhase.Rowing && !programming) {
                val hr = radios.hrm.currentBpm.value ?: latest.additionalStatus1?.heartRate
                laps.recordSample(event.strokePowerWatts, hr, latest.additionalStatus1?.strokeRate ?: 0)
                calories.record(event.strokeCaloriesPerHour.toDouble(), now)
            }
            is SessionEvent.AdditionalStatus1 -> onStatus1(event, now)
            is SessionEvent.SplitInterval -> onSplit(event, now)
            is SessionEvent.EndOfWorkout -> workoutEnded()
            else -> Unit
        }
        publish(now)
    }

    /** The first stroke of a run: its origins are taken here and the cues start. */
    private fun startedRowing(now: Double) {
        if (!awaitingRunStart) return
        awaitingRunStart = false
        if (engine.state == IntervalEngine.State.Running) {
            if (!engine.pm5SyncEnabled) moveOriginTo(snapshotNow())
            currentIntervalStartedAt = now
        } else if (template == null) {
            laps.finishFreeSegment(sessionErgSeconds(), sessionMetres())
            laps.startFreeSegment(sessionErgSeconds(), sessionMetres())
        }
        cues?.rowing()
    }

    private fun onGeneralStatus(gs: SessionEvent.GeneralStatus, latest: PM5DataStream.Latest, now: Double) {
        generalStatusAt?.let { broadcastGapEma = SessionMetrics.nextBroadcastGapEma(broadcastGapEma, now - it) }
        generalStatusAt = now
        val kind = CSAFEOpcodes.WorkoutState.fromRaw(gs.workoutState)?.kind
        val previousKind = lastWorkoutState
        lastWorkoutState = kind
        // While a program is sent the PM5's state is transient.
        if (programming) return
        distance.observe(gs.distanceMeters)
        ergClock.observe(gs.elapsedSeconds)
        workClockSync.observe(ergClock.total(gs.elapsedSeconds), now)
        workClockSync.observeInterval(gs.elapsedSeconds, now)
        // The PM5 restarted its clock or distance (a new program, Just Row): re-zero the origin.
        val origin = engine.intervalOrigin
        if (gs.elapsedSeconds + 0.5 < origin.elapsedSeconds) engine.shiftOrigin(-origin.elapsedSeconds, 0.0)
        if (gs.distanceMeters + 0.5 < origin.distanceMeters) engine.shiftOrigin(0.0, -origin.distanceMeters)

        if (runner.runPhase == RunPhase.Rowing) {
            window.addLast(WindowSample(now, sessionMetres(), latest.additionalStroke?.strokePowerWatts ?: 0))
            while (window.isNotEmpty() && now - window.first().at > WINDOW_SECONDS) window.removeFirst()
        }

        if (engine.pm5SyncEnabled && kind != previousKind) {
            // The PM5 moved between work and rest: the step it ran is over.
            val current = engine.currentInterval
            if (current != null &&
                ((current.kind == IntervalKind.Work && kind == CSAFEOpcodes.WorkoutState.Kind.Rest) ||
                    (current.kind == IntervalKind.Rest && kind == CSAFEOpcodes.WorkoutState.Kind.Work))
            ) {
                advanceFromPM5(now)
            }
            if (kind == CSAFEOpcodes.WorkoutState.Kind.End) workoutEnded()
        }
        if (engine.currentInterval?.kind == IntervalKind.Work) {
            cues?.ergElapsed(gs.elapsedSeconds - engine.intervalOrigin.elapsedSeconds)
        }
        if (runner.runPhase == RunPhase.Rowing) {
            spanBefore = currentSpan(now)
            engine.ingest(PM5Snapshot.of(gs, latest.additionalStroke, latest.additionalStatus1))
        }
        if (SessionRunner.shouldAutoPause(runner.runPhase, engine.currentInterval != null, gs.rowingState)) {
            runner.autoPause()
            cues?.paused()
        }
    }

    private fun onStatus1(status: SessionEvent.AdditionalStatus1, now: Double) {
        if (programming) return
        if (engine.currentInterval?.kind == IntervalKind.Rest && status.restSeconds > 0) {
            restAnchor = status.restSeconds to now
            engine.ingestRestRemaining(status.restSeconds)
            cues?.restRemaining(status.restSeconds)
        }
    }

    private fun onSplit(split: SessionEvent.SplitInterval, now: Double) {
        if (programming) return
        val current = engine.currentInterval
        if (engine.pm5SyncEnabled && current != null) {
            // A split ends the PM5's step; a rest must have run a moment, so a split at the end of
            // the work before it doesn't also end the rest.
            val restRan = currentIntervalStartedAt?.let { now - it >= MIN_REST_BEFORE_SPLIT_SECONDS } ?: true
            if (current.kind == IntervalKind.Work || restRan) advanceFromPM5(now)
        } else if (current == null && laps.freeOrigin != null) {
            freeSplitCoverage = (freeSplitCoverage.first + split.splitTimeSeconds) to
                (freeSplitCoverage.second + split.splitDistanceMeters)
        }
    }

    /** The PM5 reported the end of its workout: after a moment, finish whatever it left running. */
    private fun workoutEnded() {
        if (!engine.pm5SyncEnabled) return
        cues?.ergFinishedWorkout(sessionMetres())
        workoutEndedJob?.cancel()
        workoutEndedJob = scope.launch {
            checkAfterWorkoutEnded {
                if (engine.pm5SyncEnabled && engine.currentInterval != null) {
                    PM5Log.add("[SessionModel] PM5 ended the workout — finishing the remaining steps")
                    while (engine.pm5SyncEnabled && engine.currentInterval != null) advanceFromPM5(nowSeconds())
                    publish()
                }
            }
        }
    }

    private fun advanceFromPM5(now: Double) {
        spanBefore = currentSpan(now)
        engine.advanceFromPM5(snapshotNow())
    }

    private fun onBoundary(completed: PreparedInterval) {
        val now = nowSeconds()
        val (seconds, metres) = spanBefore
        laps.finishLap(completed, seconds, metres, template?.title)
        currentIntervalStartedAt = now
        restAnchor = null
        val next = engine.currentInterval
        if (engine.pm5SyncEnabled) {
            // The PM5 restarts its interval clock at every step.
            engine.resetOriginToZero()
            engine.shiftOrigin(0.0, stream.latest.value.generalStatus?.distanceMeters ?: 0.0)
            if (next != null && next.index == openWorkAt) {
                // The program stops before an open step, which is rowed on the PM5's Just Row.
                val inFlight = programJob
                programJob = scope.launch { exitAfterJob(inFlight, loader) }
                appDriven(openStep = true)
            }
        }
        if (!engine.pm5SyncEnabled && next?.kind == IntervalKind.Rest) {
            (next.duration as? Duration.Time)?.let { restAnchor = it.seconds.toDouble() to now }
        }
        PM5Log.add("[SessionModel] boundary: ${completed.kind.logName} ${completed.index} → ${next?.kind?.logName ?: "end"}")
        cues?.boundary(completed, sessionMetres())
        if (next != null) cues?.intervalStarted()
    }

    /** The plan is over: the run closes and the session carries on as a free row. */
    private fun finishIntoFree() {
        PM5Log.add("[SessionModel] workout complete — carrying on as a free row")
        closeRun()
        template = null
        openWorkAt = null
        appDrivenForOpenStep = false
        engine.setPM5Sync(false)
        laps.startFreeSegment(sessionErgSeconds(), sessionMetres())
        freeErgAverageCoversMore = false
        freeSplitCoverage = 0.0 to 0.0
        restAnchor = null
    }

    /** Closes the open run: journalled and kept for the save. */
    private fun closeRun() {
        live?.end()
        val open = openRun ?: return
        openRun = null
        val completion = RunCompletion.fraction(
            engine.intervals,
            engine.currentIndex,
            engine.progressInCurrent,
            profile.pb5kSeconds,
        )
        val roles = laps.completed.filter { it.runId == laps.currentRunId }.map { lap ->
            engine.intervals.firstOrNull { it.index == lap.intervalIndex }?.role ?: SegmentRole.Main
        }
        val run = PerformedRun(
            templateId = open.templateId,
            title = open.title,
            startedAt = open.startedAt,
            endedAt = maxOf(recorder.runBoundary(wall.instant()), open.startedAt),
            completion = completion,
            effortRatio = open.effortRatio,
            roles = roles,
        )
        runs += run
        journal.noteRun(run)
    }

    // MARK: - Clock

    private fun tick() {
        if (!runner.isSessionActive) return
        val now = nowSeconds()
        val current = engine.currentInterval
        // A timed rest without a program runs on the phone's clock.
        if (current != null && current.kind == IntervalKind.Rest && !engine.pm5SyncEnabled && !runner.isPaused) {
            val duration = current.duration
            val startedAt = currentIntervalStartedAt
            if (duration is Duration.Time && startedAt != null && now - startedAt >= duration.seconds) {
                spanBefore = currentSpan(now)
                engine.advanceManually(snapshotNow())
            }
        }
        publish(now)
    }

    // MARK: - Publishing

    private fun metricsAt(now: Double) = SessionMetrics(
        latest = stream.latest.value,
        engine = engine,
        laps = laps,
        distance = distance,
        ergClock = ergClock,
        workClockSync = workClockSync,
        now = now,
        generalStatusAt = generalStatusAt,
        broadcastGapEma = broadcastGapEma,
        isSessionActive = runner.isSessionActive,
        isPaused = runner.isPaused,
        isAwaitingFirstStroke = runner.runPhase == RunPhase.Armed,
        pausedMidWorkout = runner.pausedMidWorkout,
        lastStrokeAt = lastStrokeAt,
        restAnchor = restAnchor,
        currentIntervalStartedAt = currentIntervalStartedAt,
        pmElapsedFloor = 0.0,
        strapBpm = radios.hrm.currentBpm.value,
        lcdRenderLag = lcdRenderLag(),
        prefersErgFreeAverage = freeErgAverageCoversMore,
    )

    private fun currentSpan(now: Double): Pair<Double, Double> =
        metricsAt(now).let { it.measuredIntervalSeconds to it.currentIntervalMeters }

    private fun publish(now: Double = nowSeconds()) {
        val m = metricsAt(now)
        val pb5k = profile.pb5kSeconds
        val current = engine.currentInterval
        _state.value = LiveSessionState(
            phase = runner.runPhase,
            intervals = engine.intervals,
            currentIndex = engine.currentIndex,
            progressInCurrent = m.intervalProgress,
            activeTemplateTitle = template?.title,
            isPlanless = template?.let { PlanlessWorkout.isARoll(it.title) } == true,
            pausedMidWorkout = runner.pausedMidWorkout,
            autoPaused = runner.autoPaused,
            isProgrammingPM5 = programming,
            currentLiveWatts = m.currentLiveWatts,
            steeringWatts = current?.target?.displayWatts(pb5k) ?: 0,
            currentIntervalNeedsNext = SessionAdvance.needsNext(
                current,
                engine.pm5SyncEnabled,
                generalStatusAt?.let { now - it },
            ),
            fitFailure = fitFailure,
            metricDisplay = profile.metricDisplay,
            pb5kSeconds = pb5k,
            isLive = live?.isLive == true,
            liveLinks = LiveEventLinks.of(live?.links?.value),
            completedLaps = laps.completed,
            currentRunId = laps.currentRunId,
        )
        val windowWatts = window.map { it.watts }.filter { it > 0 }.let { w -> if (w.isEmpty()) 0 else w.sum() / w.size }
        val windowSpan = if (window.size >= 2) window.last().at - window.first().at else 0.0
        _metrics.value = LiveMetrics(
            smoothedIntervalElapsedSeconds = m.smoothedIntervalElapsedSeconds,
            measuredIntervalSeconds = m.measuredIntervalSeconds,
            currentIntervalMeters = m.currentIntervalMeters,
            restMeters = m.restMeters,
            currentLapAvgWatts = m.currentLapAvgWatts,
            avgPaceInIntervalSecondsPer500m = m.avgPaceInIntervalSecondsPer500m,
            liveHeartRate = m.liveHeartRate,
            lapAvgHR = laps.current.avgHR,
            lapAvgStrokeRate = laps.current.avgStrokeRate,
            freeSegmentAvgWatts = m.freeSegmentAvgWatts,
            freeSegmentMeters = m.freeSegmentMeters,
            freeSegmentSeconds = m.freeSegmentSeconds,
            freeSegmentDisplaySeconds = m.freeSegmentDisplaySeconds,
            freeSegmentAvgPaceSecondsPer500m = m.freeSegmentAvgPaceSecondsPer500m,
            restDisplayCurrentWatts = m.restCurrentWatts,
            restDisplayAvgWatts = m.restAvgWatts,
            restDisplayCurrentPaceSecondsPer500m = m.restCurrentPaceSecondsPer500m,
            restDisplayAvgPaceSecondsPer500m = m.restAvgPaceSecondsPer500m,
            recentWindowSpeed = if (windowSpan > 0.5) (window.last().metres - window.first().metres) / windowSpan else 0.0,
            recentWindowAvgWatts = windowWatts,
            recentWindowPowerSpeed = if (windowWatts > 0) PowerMath.speedFromWatts(windowWatts) else 0.0,
        )
        _totals.value = SessionTotals(
            elapsedSeconds = clock.elapsedSeconds(),
            activeSeconds = clock.activeSeconds(),
            metres = if (runner.isSessionActive) m.sessionTotalMeters else 0.0,
            avgWatts = m.displaySessionAvgWatts,
            avgHR = laps.session.avgHR,
            calories = calories.calories,
            isPaused = runner.isPaused,
            timeOfDay = LocalTime.now(),
        )
    }

    /** One tick for the club's live event, or null with no workout loaded. */
    private fun liveTick(seq: Int, sessionId: UUID): LiveTick? {
        val running = template ?: return null
        val m = metricsAt(nowSeconds())
        val current = engine.currentInterval
        return LiveTick(
            sessionId = sessionId,
            seq = seq,
            erg = running.ergType.raw,
            state = runner.runPhase.name.lowercase(),
            elapsedSeconds = clock.activeSeconds(),
            laps = LiveTick.laps(laps.completed, laps.currentRunId, engine.intervals),
            current = current?.let {
                val watts = if (it.kind == IntervalKind.Work) m.currentLapAvgWatts else m.restAvgWatts
                LiveTick.lap(it.kind, it.role, m.measuredIntervalSeconds, m.currentIntervalMeters, watts)
            },
        )
    }

    private fun snapshotNow(): PM5Snapshot {
        val latest = stream.latest.value
        val gs = latest.generalStatus ?: return PM5Snapshot()
        return PM5Snapshot.of(gs, latest.additionalStroke, latest.additionalStatus1)
    }

    /** Moves the engine's interval origin to [to]. */
    private fun moveOriginTo(to: PM5Snapshot) {
        val origin = engine.intervalOrigin
        engine.shiftOrigin(to.elapsedSeconds - origin.elapsedSeconds, to.distanceMeters - origin.distanceMeters)
    }

    internal fun connectedErgTypeOrNull(): ErgType? =
        stream.latest.value.additionalStatus1?.let { ErgType.fromMachineType(it.machineType) }

    private fun nowSeconds(): Double = System.nanoTime() / 1e9

    companion object {
        /** Sessions shorter than this (active seconds) are asked about before they are saved. */
        const val SHORT_SESSION_SECONDS = 300.0
        private const val TICK_MILLIS = 250L
        private const val WINDOW_SECONDS = 3.0
        private const val MIN_REST_BEFORE_SPLIT_SECONDS = 2.0

        fun isShortSession(activeSeconds: Double): Boolean = activeSeconds < SHORT_SESSION_SECONDS

        /** The erg the PM5 reports itself as; a rower when it hasn't said. */
        fun connectedErgType(latest: PM5DataStream.Latest): ErgType =
            latest.additionalStatus1?.let { ErgType.fromMachineType(it.machineType) } ?: ErgType.Rower
    }
}
