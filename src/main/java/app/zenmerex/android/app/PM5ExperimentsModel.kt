/*
 * Drives a PM5 rowing monitor through three protocol probes and a terminate step, started from the
 * settings screen, and mirrors progress into a StateFlow. run() admits one job at a time behind
 * the running flag and launches it into the supplied scope. Each probe calls the programmer or
 * loader, then polls stream.latest on a fixed delay and writes what it sees to PM5Log. onShown
 * starts a ticker that republishes state so the log tail and connection flags refresh, and onGone
 * stops it and any running probe.
 */
package app.zenmerex.android.app

import app.zenmerex.android.ble.CSAFEEncoder
import app.zenmerex.android.ble.PM5DataStream
import app.zenmerex.android.ble.PM5ExperimentFrames
import app.zenmerex.android.ble.PM5Log
import app.zenmerex.android.ble.PM5ProgramLoader
import app.zenmerex.android.ble.PM5Programmer
import app.zenmerex.android.domain.WorkoutProgram
import app.zenmerex.android.ui.settings.PM5ExperimentsActions
import app.zenmerex.android.ui.settings.PM5ExperimentsState
import java.io.File
import java.util.Locale
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Runner for PM5 protocol experiments shown on the settings screen. Runs are serialized, one
 * at a time; each is a probe whose log output is the result, so the operator reads the log
 * and reports the findings back.
 */
class PM5ExperimentsModel(
    private val programmer: PM5Programmer,
    private val stream: PM5DataStream,
    private val loader: PM5ProgramLoader,
    private val isSessionActive: () -> Boolean,
    private val scope: CoroutineScope,
    private val dir: File,
    private val share: (List<File>) -> Unit,
) : PM5ExperimentsActions {

    /**
     * These two are declared before _state so they are already false and "" when its initializer
     * calls read(); declared after, status would still be null there.
     */
    private var running = false
    private var status = ""

    /**
     * Seeding with read() during construction means programmer, isSessionActive and PM5Log are
     * queried as soon as the model is built.
     */
    private val _state = MutableStateFlow(read())
    val state: StateFlow<PM5ExperimentsState> = _state.asStateFlow()

    /**
     * task is kept so cancel() can stop the probe; ticker is kept so the republish loop can be
     * replaced or stopped.
     */
    private var task: Job? = null
    private var ticker: Job? = null

    fun onShown() {
        // Cancelling the previous ticker first keeps repeated onShown calls from stacking several
        // publish loops.
        ticker?.cancel()
        ticker = scope.launch {
            while (isActive) {
                publish()
                delay(TICK_MILLIS)
            }
        }
    }

    fun onGone() {
        // Only cancels when a probe is running, so leaving the screen while idle does not
        // overwrite the last status with "cancelled".
        if (running) cancel()
        ticker?.cancel()
    }

    override fun cancel() {
        // running is cleared and published at once rather than after the coroutine unwinds, so the
        // screen unlocks immediately.
        task?.cancel()
        running = false
        status = "cancelled"
        publish()
    }

    /** Serialized runner: one experiment at a time; ignored while another one is running. */
    private fun run(name: String, body: suspend () -> Unit) {
        // A second request while one is running is dropped, not queued.
        if (running) return
        running = true
        status = "$name running…"
        publish()
        task = scope.launch {
            PM5Log.add("[Experiments] === $name ===")
            body()
            // After cancel(), body returns early (its loops check isActive, and delay throws on
            // cancellation), and this check keeps the "finished" status from replacing
            // "cancelled".
            if (!isActive) return@launch
            PM5Log.add("[Experiments] === $name end ===")
            status = "$name finished — read the log"
            running = false
            publish()
        }
    }

    // region E1 — idle-broadcast probe (does bare idle feed per-stroke power?)

    override fun runIdleBroadcastProbe() = run("E1 idle-broadcast probe") {
        PM5Log.add("[E1] terminating to idle — PULL THE HANDLE a few times over the next 30 s")
        // A failed terminate is ignored so the 30 s watch still runs.
        runCatching { programmer.exitWorkoutScreen() }
        val start = nowMillis()
        var gsTicks = 0
        // Each distinct broadcast timestamp counts as one general-status tick, so repeated reads
        // of the same snapshot are not double counted.
        var lastGsAt: Long? = null
        // Starting at -1 makes the first sample, even 0 W, log once; samples 0, 0, 120, 120, 0 log
        // three lines and count one nonzero change.
        var lastPower = -1
        var nonzeroPowerChanges = 0
        while (nowMillis() - start < 30_000L && coroutineContext.isActive) {
            val snapshot = stream.latest.value
            snapshot.generalStatusReceivedAtMillis.let {
                if (it != null && it != lastGsAt) {
                    lastGsAt = it
                    gsTicks++
                }
            }
            val stroke = snapshot.additionalStroke
            // A missing stroke record reads as 0 W.
            val power = stroke?.strokePowerWatts ?: 0
            if (power != lastPower) {
                lastPower = power
                if (power > 0) nonzeroPowerChanges++
                val gs = snapshot.generalStatus
                PM5Log.add(
                    "[E1] +%.1fs strokePower=%d bcast(state=%d rowing=%d)"
                        .format(Locale.ROOT, seconds(start), power, gs?.workoutState ?: 0xFF, gs?.rowingState ?: 0xFF),
                )
            }
            // At 250 ms per pass the 30 s window takes about 120 samples.
            delay(250)
        }
        PM5Log.add(
            "[E1] DONE: generalStatus ticks=$gsTicks/30 s, nonzero stroke-power changes=" +
                "$nonzeroPowerChanges. 0 changes despite pulls → bare idle feeds no per-stroke " +
                "power (A1 rationale CONFIRMED). >0 → A1's programmed JustRow may be droppable; " +
                "retest in a session.",
        )
    }

    // endregion

    // region E2 — fixed-piece single-send re-test

    override fun runFixedPieceScreenPoll() = run("E2 fixed piece single-send + 0x86 poll") {
        val piece = WorkoutProgram(WorkoutProgram.Kind.FixedDistance(meters = 100, splitMeters = null))
        PM5Log.add(
            "[E2] reset → SINGLE send of fixedDistance 100 m (no 2-send) → 0x86 poll + " +
                "broadcast watch for 15 s. Expected broadcast type 3 (fixedDistanceSplits); " +
                "the known failure mode is arm then revert to type 1 ~1 s later.",
        )
        // Reset failure is ignored; only a failed program send aborts this probe.
        runCatching { loader.resetUntilIdle() }
        val sendError = runCatching {
            programmer.program(CSAFEEncoder.encodeMultiFrame(piece))
        }.onFailure { PM5Log.add("[E2] program send failed: $it — aborting") }.exceptionOrNull()
        if (sendError != null) return@run
        val armStart = nowMillis()
        while (nowMillis() - armStart < 15_000L && coroutineContext.isActive) {
            // Each pass sends a 0x86 screen-state query over the control channel; a failure prints
            // "no response". This local status shadows the class field.
            val status = runCatching { programmer.getScreenStateStatus() }.getOrNull()
            val gs = stream.latest.value.generalStatus
            PM5Log.add(
                "[E2] +%.1fs screen(%s) bcast(type=%d state=%d)".format(
                    Locale.ROOT,
                    seconds(armStart),
                    status?.let { "type=${it.screenType} value=${it.screenValue} status=${it.status}" }
                        ?: "no response",
                    gs?.workoutType ?: 0xFF,
                    gs?.workoutState ?: 0xFF,
                ),
            )
            // 500 ms spacing gives roughly 30 queries in the 15 s window.
            delay(500)
        }
        PM5Log.add(
            "[E2] DONE — read: did screen status settle (PENDING→INPROGRESS→INACTIVE) and " +
                "at what +t? Did bcast type 3 HOLD with no 2-send, or revert to 1 — before or " +
                "after INACTIVE? Held, or revert visible in status → replace the blind 3.5 s " +
                "2-send with send → 0x86 → re-send-only-if-needed. Also note whether the 0x86 " +
                "polls themselves de-armed the piece (control-channel traffic in the fragile window).",
        )
    }

    // endregion

    // region E3 — doc undefined-rest frame replay (native undefined segments)

    override fun runDocUndefinedRest() = run("E3 doc undefined-rest replay (p96–97)") {
        PM5Log.add(
            "[E3] reset → replaying the spec's v100m…2 frame byte-for-byte. If this loads, " +
                "native undefined rest works and can replace the open-step segment architecture. " +
                "If the erg crashes/reboots: the docs are overridden on-erg; the 0x09 ban stays.",
        )
        runCatching { loader.resetUntilIdle() }
        val sendError = runCatching {
            programmer.sendExperimentalFrame(
                PM5ExperimentFrames.docUndefinedRestFrame,
                "E3 doc undefined-rest frame",
            )
        }.exceptionOrNull()
        // Unlike E2, a failed send is only logged and the 20 s broadcast watch still runs.
        if (sendError != null) PM5Log.add("[E3] send failed: $sendError")
        val start = nowMillis()
        // 0xFF sentinels make the first broadcast log unless it reports 0xFF for both fields.
        var lastState = 0xFF
        var lastType = 0xFF
        while (nowMillis() - start < 20_000L && coroutineContext.isActive) {
            val gs = stream.latest.value.generalStatus
            // Logs only transitions in workout state or type, not every 200 ms sample.
            if (gs != null && (gs.workoutState != lastState || gs.workoutType != lastType)) {
                lastState = gs.workoutState
                lastType = gs.workoutType
                PM5Log.add(
                    "[E3] +%.1fs bcast type=%d state=%d".format(
                        Locale.ROOT,
                        seconds(start),
                        gs.workoutType,
                        gs.workoutState,
                    ),
                )
            }
            delay(200)
        }
        PM5Log.add(
            "[E3] DONE — if armed (erg shows the interval workout, no crash): row it and " +
                "watch each rest end on your next pull; note the broadcast type during work/rest " +
                "(history says undefined-rest broadcasts as type 8). Erg alive + workout ran → " +
                "docs-led green light for native undefined rest.",
        )
    }

    // endregion

    override fun terminateErg() = run("cleanup terminate") {
        // The idle line is logged whether or not the terminate call succeeded.
        runCatching { programmer.exitWorkoutScreen() }
        PM5Log.add("[Experiments] erg terminated to idle")
    }

    override fun exportLog() {
        // mkdirs makes sure the export directory exists before the write; a write failure is
        // swallowed and share still receives the file.
        dir.mkdirs()
        val file = File(dir, "pm5-experiments-log.txt")
        runCatching { file.writeText(PM5Log.shared.text) }
        share(listOf(file))
    }

    // region Plumbing

    private fun read() = PM5ExperimentsState(
        running = running,
        status = status,
        isConnected = programmer.isAttached,
        isSessionActive = isSessionActive(),
        logLines = PM5Log.shared.lines.takeLast(LOG_TAIL),
    )

    private fun publish() {
        _state.value = read()
    }

    /**
     * Derived from nanoTime, so only differences between two calls carry meaning, which is all
     * seconds() uses.
     */
    private fun nowMillis(): Long = System.nanoTime() / 1_000_000
    /**
     * A start taken 1500 ms earlier yields 1.5.
     */
    private fun seconds(since: Long): Double = (nowMillis() - since) / 1000.0

    private companion object {
        /**
         * The ticker republishes every 400 ms while the screen is shown.
         */
        const val TICK_MILLIS = 400L // test-allow: magic — UI publish poll interval
        const val LOG_TAIL = 14 // test-allow: magic — on-screen recent-log window
    }

    // endregion
}
