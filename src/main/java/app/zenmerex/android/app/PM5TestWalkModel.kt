package app.zenmerex.android.app

import android.graphics.Bitmap
import app.zenmerex.android.ble.PM5DataStream
import app.zenmerex.android.ble.PM5Log
import app.zenmerex.android.domain.Duration
import app.zenmerex.android.domain.IntervalKind
import app.zenmerex.android.domain.PM5TestWalkCases
import app.zenmerex.android.ui.settings.PM5TestWalkActions
import app.zenmerex.android.ui.settings.PM5TestWalkState
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Drives the **PM5 routine test walk** (Settings ▸ PM5 testing): steps through the cases of
 * [PM5TestWalkCases], loading each one onto the live [SessionModel], and captures screenshots of the
 * Live screen along the way.
 *
 * ## How it works
 * A walk uses the single [SessionModel]: if a session is already open when a case is loaded, the
 * case's routine is loaded onto it, otherwise a fresh session is started; [endWalk] ends the session.
 * Steps either load a template onto the session or drop the template back to a plain row.
 */
class PM5TestWalkModel(
    private val session: SessionModel,
    private val stream: PM5DataStream,
    /** Whether a PM5 is currently attached. */
    private val isAttached: () -> Boolean,
    private val scope: CoroutineScope,
    /** Ends the live session. */
    private val endSession: () -> Unit,
    /** Renders the Live screen to an image, in landscape when `true`. */
    private val renderLive: (landscape: Boolean) -> Bitmap?,
    /** Where screenshots and the exported log are written. */
    private val dir: File,
    /** Hands the walk's files to the share sheet. */
    private val share: (List<File>) -> Unit,
) : PM5TestWalkActions {

    private val cases = PM5TestWalkCases.make()

    private var started = false
    private var index = 0
    private var ticker: Job? = null

    /** Screenshot files written during the walk; cleared when a walk starts. */
    private val captured = mutableListOf<File>()

    private var lastCaptureNote: String = ""

    /**
     * read() runs during construction, so this must stay below cases, started, index, captured and
     * lastCaptureNote. If it is moved above them, it reads fields that are not yet initialised.
     */
    private val _state = MutableStateFlow(read())
    val state: StateFlow<PM5TestWalkState> = _state.asStateFlow()

    fun onShown() {
        // Cancel first so that repeated onShown calls never leave two tickers publishing.
        ticker?.cancel()
        ticker = scope.launch {
            // publish runs before the first delay, so the state is fresh as soon as the walk is
            // shown.
            while (isActive) { publish(); delay(TICK_MILLIS) }
        }
    }

    fun onGone() {
        autoCapture?.cancel()
        ticker?.cancel()
        // Leaving mid-walk ends the session the walk was using.
        if (started && session.isActive) endSession()
        // This is cleared even when no session was active, so the next onGone does not end a later
        // session.
        started = false
    }

    /**
     * Begins the walk at case [at]: clears earlier captures and loads that case onto the live session.
     * [previous]/[next] then switch the loaded scenario as the user works through the cases, until
     * [endWalk].
     */
    override fun start(at: Int) {
        started = true
        // at is not range-checked. It must be within 0 until cases.size, or apply() throws on
        // cases[index].
        index = at
        captured.clear()
        PM5Log.add("[TestWalk] === START walk (${cases.size} cases) — from case ${at + 1} ===")
        apply()
    }

    override fun previous() {
        // The ends clamp: previous on the first case and next on the last do nothing, with no
        // wrap-around.
        if (index > 0) { index--; apply() }
    }

    override fun next() {
        if (index < cases.size - 1) { index++; apply() }
    }

    override fun pauseOrResume() { session.pauseOrResume(); publish() }

    /**
     * Skips the **current step** of the loaded routine without ending the walk:
     *  - an open-ended step → `advanceToNextInterval`;
     *  - otherwise → pause (if running), then `skipToNextPhase`;
     *  - no current interval → nothing to advance.
     */
    override fun skipStep() {
        val current = session.state.value.currentInterval
        if (current == null) {
            PM5Log.add("[TestWalk] skip: no current interval — nothing to advance")
            return
        }
        if (current.duration == Duration.Open) {
            // Open-ended step → advance to the next interval rather than pausing.
            session.advanceToNextInterval()
            PM5Log.add("[TestWalk] skip: open step → advanceToNextInterval (programs tail)")
        } else if (session.state.value.isPaused) {
            session.skipToNextPhase()
            PM5Log.add("[TestWalk] skip: skipToNextPhase (was paused)")
        } else {
            // In this class, skipToNextPhase is only ever called with the session paused.
            session.pause()
            session.skipToNextPhase()
            PM5Log.add("[TestWalk] skip: pause + skipToNextPhase (running ${current.duration})")
        }
        scheduleAutoCapture()
        publish()
    }

    override fun captureNow() = capture("manual")

    /** Ends the walk: stops the auto-capture and ends the session. */
    override fun endWalk() {
        // The ticker keeps running here, so the checklist still refreshes after the walk ends.
        autoCapture?.cancel()
        endSession()
        started = false
        publish()
    }

    /** Applies [index]'s scenario to the live session and restarts the per-step auto-capture. */
    private fun apply() {
        autoCapture?.cancel() // a previous step's capture loop must not outlive the step it watches

        val case = cases[index]
        PM5Log.add("[TestWalk] case ${index + 1}/${cases.size}: ${case.name} (expect ${case.expected})")
        when (val load = case.load) {
            is PM5TestWalkCases.Load.Template ->
                // Live session already open → load the routine onto it; fresh otherwise.
                if (session.isActive) session.loadTemplate(load.template) else session.startWorkout(load.template)
            PM5TestWalkCases.Load.Free ->
                // Free scenarios drop the template back to a plain row, or start a fresh one.
                if (!session.isActive) session.startFreeRow() else if (!session.dropTemplate()) session.enterJustRowForFree()
        }
        scheduleAutoCapture()
        publish()
    }

    /** The capture-on-zone watcher. Started by [apply] and [skipStep]; cancelled by the next start,
     *  by [endWalk] and by [onGone]. It exits on its own after [AUTO_CAPTURE_CAP_MILLIS], or once
     *  the walk moves to another step. */
    private var autoCapture: Job? = null

    /**
     * Watches the live state and captures a screenshot on each transition of the current step:
     * interval entry, a settled screen, work after [WORK_SETTLE_MILLIS], rests, pause and resume.
     * Each zone is captured at most once per run.
     */
    private fun scheduleAutoCapture() {
        autoCapture?.cancel()
        val owningStep = index
        autoCapture = scope.launch {
            // This local shadows the walk's started flag. Inside the loop it is the loop's start
            // time in monotonic milliseconds.
            val started = nowMillis()
            val done = HashSet<String>()

            // Captures a zone once, and only while the walk is still on the owning step.
            fun grab(note: String) {
                // The step is checked again here because capture() names files from the current
                // index. A late grab would otherwise file a shot under the next case.
                if (note !in done && index == owningStep) {
                    done.add(note)
                    capture(note)
                }
            }

            // Starting at -1 means the first poll always counts as a new interval, so the entry
            // shot is taken straight away.
            var lastInterval = -1
            var wasPaused = false
            var intervalEnteredAt = started
            // The loop stops on the first of three things: the job is cancelled, the walk moves to
            // another step, or the cap runs out. The cap is 180,000 ms, which is about 450 polls
            // at 400 ms each.
            while (isActive && index == owningStep && nowMillis() - started < AUTO_CAPTURE_CAP_MILLIS) {
                val latest = stream.latest.value.generalStatus
                val drive = session.state.value
                val interval = drive.currentInterval
                val intervalIndex = drive.currentIndex

                // A new interval: remember when it was entered and capture its start.
                if (intervalIndex != lastInterval) {
                    lastInterval = intervalIndex
                    intervalEnteredAt = nowMillis()
                    if (interval != null) grab("enter-$intervalIndex")
                }

                val rowingState = latest?.rowingState
                // Not rowing and not programming the PM5: the screen has settled.
                val settledScreen = rowingState != 1 && !drive.isProgrammingPM5
                if (settledScreen && interval != null) grab("armed")

                // Rowing a work interval for a while.
                if (rowingState == 1 && interval?.kind == IntervalKind.Work &&
                    nowMillis() - intervalEnteredAt >= WORK_SETTLE_MILLIS
                ) grab("work-$intervalIndex")

                // Rest intervals, open-ended and fixed.
                if (interval?.kind == IntervalKind.Rest) {
                    val prefix = if (interval.duration == Duration.Open) "open-rest-" else "rest-"
                    grab("$prefix$intervalIndex")
                }

                // Pause and resume.
                if (drive.isPaused) {
                    grab("paused-$intervalIndex")
                    wasPaused = true
                } else if (wasPaused) {
                    grab("resumed-$intervalIndex")
                    wasPaused = false
                }
                delay(TICK_MILLIS)
            }
        }
    }

    /** Monotonic milliseconds for the capture guardrails. */
    private fun nowMillis(): Long = System.nanoTime() / 1_000_000

    /**
     * Renders the live screen now (portrait + landscape) into a per-step-numbered file and notes it in
     * the log.
     */
    private fun capture(describe: String) {
        // For example, index 2 with describe "work-3" gives case3-work-3-portrait.png and
        // case3-work-3-landscape.png.
        val base = "case${index + 1}-$describe"
        var count = 0
        for ((label, landscape) in listOf("portrait" to false, "landscape" to true)) {
            val bitmap = runCatching { renderLive(landscape) }
                .onFailure { PM5Log.add("[TestWalk] render $label failed: $it") }
                .getOrNull() ?: continue
            dir.mkdirs()
            val file = File(dir, "$base-$label.png")
            // check() turns a false return from compress into a failure. Without it, a file that
            // did not encode would still be counted.
            val ok = runCatching { FileOutputStream(file).use { check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) } }
                .isSuccess
            if (ok) {
                // Remove before add, so that recapturing the same zone keeps one entry per path
                // and moves it to the end.
                captured.remove(file)
                captured.add(file)
                count++
            }
        }
        lastCaptureNote = "captured $count screen(s) at $describe — ${captured.size} total"
        PM5Log.add("[TestWalk] $lastCaptureNote")
        publish()
    }

    /**
     * Exports the walk's artifacts: writes the rolling log to `pm5-testwalk-log.txt` and shares it
     * together with the [captured] screenshots.
     */
    override fun export() {
        dir.mkdirs()
        val log = File(dir, "pm5-testwalk-log.txt")
        runCatching { log.writeText(PM5Log.shared.text) }
        // The log is always first in the list, followed by the screenshots in capture order.
        share(listOf(log) + captured)
    }

    private fun read(): PM5TestWalkState {
        val gs = stream.latest.value.generalStatus
        val drive = session.state.value
        return PM5TestWalkState(
            cases = cases,
            started = started,
            index = index,
            isConnected = isAttached(),
            isProgramming = drive.isProgrammingPM5,
            isPaused = drive.isPaused,
            capturedCount = captured.size,
            lastCaptureNote = lastCaptureNote,
            broadcast = gs?.let {
                // toInt truncates, so 1234.9 m shows as 1234.
                PM5TestWalkState.Broadcast(it.workoutType, it.workoutState, it.rowingState,
                    it.distanceMeters.toInt(), it.elapsedSeconds.toInt())
            },
            logLines = PM5Log.shared.lines.takeLast(LOG_TAIL),
        )
    }

    /**
     * Every publish rebuilds the whole state, including the log tail, from current values.
     */
    private fun publish() { _state.value = read() }

    private companion object {
        /** How often the checklist refreshes while the walk is shown, and the capture loop polls. */
        const val TICK_MILLIS = 400L

        /** How many of the latest log lines the state carries. */
        const val LOG_TAIL = 12

        /** Time from a work interval entering before its "work-" zone is claimed. */
        const val WORK_SETTLE_MILLIS = 4_000L

        /** Hard cap on one step's capture loop — see [scheduleAutoCapture]. */
        const val AUTO_CAPTURE_CAP_MILLIS = 3 * 60_000L
    }
}
