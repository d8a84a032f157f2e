package app.zenmerex.android.domain

import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Turns interval engine events into spoken cues. When a timed step leads into main work, the
 * prep line and the 3-2-1 countdown are scheduled on [scheduler]'s clock and re-anchored to
 * the erg's clock when it reports ([restRemaining], [ergElapsed]). Otherwise the engine's
 * [IntervalEngine.onUpcoming]/[IntervalEngine.onCountdown] callbacks drive those cues.
 */
class IntervalCues(
    private val voice: CueVoice,
    private val scheduler: CueScheduler,
    private val pb5kSeconds: () -> Int? = { null },
    private val display: () -> MetricDisplay = { MetricDisplay.default },
    private val log: (String) -> Unit = {},
) {
    private var engine: IntervalEngine? = null
    private var runStarted = false
    private var prewarmedForRunning = false
    private var finishSpoken = false

    // Cue state is guarded by synchronized(this): scheduled callbacks and external events can
    // arrive on different threads.
    // Set once the schedule has been checked against the erg's own clock for this step.
    private var anchoredToErgClock = false
    // Scheduler time at which the current step began, possibly backdated. Null outside a run.
    private var stepStartedAt: Double? = null
    // Non-null while paused. It holds the step's elapsed seconds at the pause, or 0 when resume
    // restarts the step.
    private var elapsedAtPause: Double? = null
    private var prepSpoken = false            // the scheduled prep line has been spoken for this step
    private var countdownSequenceStarted = false // the 3-2-1 sequence has started for this step
    private var appCuesScheduled = false      // true while prep and countdown are scheduled here, not by the engine callbacks
    private var lowestDigitSpoken: Int? = null // the lowest 3-2-1 tick spoken so far in this step
    private val pending = mutableListOf<CueScheduler.Cancellable>()

    fun bind(engine: IntervalEngine) {
        this.engine = engine
        engine.onUpcoming = { next, secs ->
            synchronized(this) {
                // Skipped while the prep is scheduled here, so the line is never spoken twice.
                if (!appCuesScheduled) {
                    announce(prepLine(next, secs), preempt = false, holdDim = PREP_HOLD_DIM)
                }
            }
        }
        engine.onCountdown = { remaining ->
            synchronized(this) {
                if (!appCuesScheduled) scheduleCountdownDigits(remaining)
            }
        }
    }

    /**
     * A fresh session is starting: cancel every pending cue, forget the run, and prewarm the
     * voice with the countdown digits and the pause/resume/done lines.
     */
    @Synchronized
    fun armed() {
        cancelPending()
        runStarted = false
        prewarmedForRunning = false
        stepStartedAt = null
        elapsedAtPause = null
        // The finish line may be spoken again in this session.
        finishSpoken = false
        voice.prewarm()
        voice.prepare(
            listOf("3", "2", "1").map { it to COUNTDOWN_RATE } +
                    listOf("Paused." to 1.1, "Resuming." to 1.1, "Done." to 1.0),
        )
    }

    /** Idempotent: only the first call per run starts the first interval. */
    @Synchronized
    fun rowing() {
        if (runStarted) return
        runStarted = true
        intervalStarted()
    }

    /**
     * A step just ended: cancel the previous step's scheduled cues and speak the line for the
     * next step, if any, or the finish line when the engine has finished.
     */
    @Synchronized
    fun boundary(completed: PreparedInterval, totalMeters: Double) {
        val engine = engine ?: return
        // Cancelled before reading the new step, so no cue from the finished step can fire into
        // the next one.
        cancelPending()
        val upcoming = engine.currentInterval
        if (upcoming == null) {
            if (engine.state == IntervalEngine.State.Finished) finish(totalMeters)
            return
        }
        boundaryLine(completed, upcoming)?.let { announce(it) }
    }

    /** The spoken line for an observed step change, if any. "Done." only for a rest worth
     *  the word; the next step is named only after a step that isn't a fixed time. */
    private fun boundaryLine(completed: PreparedInterval, upcoming: PreparedInterval): String? {
        val parts = buildList {
            val restSeconds = (upcoming.duration as? Duration.Time)?.seconds
            // "Done." only for work followed by a timed rest of at least DONE_MIN_REST_SECONDS.
            if (completed.kind == IntervalKind.Work && upcoming.kind == IntervalKind.Rest &&
                restSeconds != null && restSeconds >= DONE_MIN_REST_SECONDS
            ) {
                add("Done.")
            }
            if (completed.duration !is Duration.Time) {
                val label = if (isFinalWork(upcoming)) "Last one: " else "Next: "
                add(label + spokenLine(upcoming))
            }
        }
        return parts.takeIf { it.isNotEmpty() }?.joinToString(" ")
    }

    /** The prep call: "In [seconds] seconds: <next step>", marked when it is the last work. */
    private fun prepLine(next: PreparedInterval, seconds: Int): String {
        val lead = if (isFinalWork(next)) ", last one: " else ": "
        return "In $seconds seconds$lead${spokenLine(next)}"
    }

    /** Prepares the voice with the lines the current step may lead to. */
    private fun prepareUpcoming() {
        val engine = this.engine ?: return
        val current = engine.currentInterval ?: return
        val next = engine.nextInterval ?: return
        val lines = mutableListOf<String>()
        val lead = (current.duration as? Duration.Time)?.seconds?.let { secs ->
            Rounding.halfAwayFromZeroToInt(min(PREP_LEAD_SECONDS, secs.toDouble()))
        }
        // A timed 8 s step prepares both "In 10 seconds" and "In 8 seconds". A step of 10 s or
        // more, or an untimed one, yields only the 10 s line.
        for (seconds in listOfNotNull(Rounding.halfAwayFromZeroToInt(PREP_LEAD_SECONDS), lead).distinct()) {
            lines += prepLine(next, seconds)
        }
        boundaryLine(current, next)?.let { lines += it }
        voice.prepare(lines.map { it to 1.0 })
    }

    /** A new step started [alreadyElapsed] seconds ago: reset per-step state and reschedule. */
    @Synchronized
    fun intervalStarted(alreadyElapsed: Double = 0.0) {
        if (!prewarmedForRunning) {
            prewarmedForRunning = true
            voice.prewarm()
        }
        cancelPending()
        elapsedAtPause = null
        // Backdated on the scheduler's clock, so the step appears to have started alreadyElapsed
        // seconds ago.
        stepStartedAt = scheduler.now() - alreadyElapsed
        anchoredToErgClock = false
        prepSpoken = false
        lowestDigitSpoken = null
        scheduleFromWallClock(alreadyElapsed)
        prepareUpcoming()
    }

    private fun spokenLine(interval: PreparedInterval): String = interval.spokenText(pb5kSeconds(), display())

    /**
     * Schedules the prep call and the 3-2-1 countdown for the current timed step, measured
     * from [alreadyElapsed] seconds into it. Only done when the next step is main work;
     * otherwise the engine callbacks keep driving the cues.
     */
    private fun scheduleFromWallClock(alreadyElapsed: Double) {
        // Cleared first, so every early return below leaves the engine callbacks in charge of the
        // cues.
        appCuesScheduled = false
        val engine = this.engine ?: return
        val step = engine.currentInterval ?: return
        val duration = (step.duration as? Duration.Time) ?: return
        val total = duration.seconds.toDouble()
        val next = engine.nextInterval ?: return
        if (next.kind != IntervalKind.Work || next.role != SegmentRole.Main) return
        appCuesScheduled = true
        // Marking the sequence started makes the engine-driven scheduleCountdownDigits a no-op for
        // this step.
        countdownSequenceStarted = true
        // Clamps both a negative elapsed time and an overshoot. A 20 s step with 25 s elapsed
        // gives 0 remaining.
        val remaining = max(0.0, total - max(0.0, alreadyElapsed))
        // The prep call needs at least PREP_FLOOR_SECONDS of lead; shorter remainders skip it.
        val lead = min(PREP_LEAD_SECONDS, remaining)
        // A prep call already spoken in this step is not repeated after a re-anchor or resume.
        if (lead >= PREP_FLOOR_SECONDS && !prepSpoken) {
            val spoken = Rounding.halfAwayFromZeroToInt(lead)
            pending += scheduler.after(max(0.0, remaining - lead)) {
                // Set under the lock because the scheduled callback may run on another thread. The
                // announcement itself is made outside it.
                synchronized(this) { prepSpoken = true }
                announce(prepLine(next, spoken), preempt = false, holdDim = PREP_HOLD_DIM)
            }
        }

        // Wake the voice shortly before the first scheduled call.
        val countdownStart = max(0.0, if (lead >= PREP_FLOOR_SECONDS) remaining - lead else remaining - 3)
        if (countdownStart > 0.0) {
            pending += scheduler.after(max(0.0, countdownStart - CUE_WARMUP_LEAD_SECONDS)) {
                voice.prewarm(CUE_WARMUP_LEAD_SECONDS)
            }
        }

        // After a re-anchor or resume, only digits lower than the lowest one already spoken are
        // rescheduled. If "2" was spoken, only "1" is queued again.
        val avoid = lowestDigitSpoken
        for (tick in listOf(3, 2, 1)) {
            // Digits already spoken in this step are not repeated.
            if (avoid != null && tick >= avoid) continue
            // With no digits spoken yet and 10.0 s remaining, "3" is scheduled at 10 + 0 − 3 − 0.1
            // = 6.9 s, just ahead of its second. Digits whose delay is already negative are
            // dropped rather than spoken late.
            val delay = remaining + REST_COUNTDOWN_GO_OFFSET_SECONDS - tick - SCHEDULED_CUE_LEAD_SECONDS
            if (delay >= 0.0) pending += scheduler.after(delay) { countdown(tick) }
        }
    }

    /**
     * While a scheduled timed rest runs, re-anchor the cues to the erg's [remaining] time when
     * it differs from ours by more than [ANCHOR_TOLERANCE_SECONDS].
     */
    @Synchronized
    fun restRemaining(remaining: Double) {
        // No re-anchoring while paused or while the engine callbacks drive the cues.
        if (!appCuesScheduled || elapsedAtPause != null) return
        val engine = this.engine ?: return
        val step = engine.currentInterval ?: return
        if (step.kind != IntervalKind.Rest) return
        val duration = step.duration as? Duration.Time ?: return
        val total = duration.seconds.toDouble()
        // Reports of zero, negative or more than the whole rest are ignored.
        if (remaining <= 0.0 || remaining > total) return
        val startedAt = stepStartedAt ?: return
        // Example: a 60 s rest started 20 s ago on our clock leaves 40 s. If the erg says 38 s,
        // the step is treated as 22 s elapsed.
        val previousRemaining = total - (scheduler.now() - startedAt)
        // Unlike ergElapsed, this flag is not checked here, so every rest report is compared and
        // may re-anchor again.
        anchoredToErgClock = true
        if (abs(previousRemaining - remaining) <= ANCHOR_TOLERANCE_SECONDS) return

        log("[cues] rest re-anchored: voice had %.2f s left, erg says %.2f".format(Locale.ROOT, previousRemaining, remaining))
        cancelPending()
        val alreadyElapsed = total - remaining
        stepStartedAt = scheduler.now() - alreadyElapsed
        scheduleFromWallClock(alreadyElapsed)
    }

    /**
     * While a scheduled timed step runs and has not been anchored yet, re-anchor the cues to
     * the erg's elapsed time when it differs from ours by more than [ANCHOR_TOLERANCE_SECONDS].
     */
    @Synchronized
    fun ergElapsed(ergElapsed: Double) {
        if (!appCuesScheduled || anchoredToErgClock || elapsedAtPause != null) return
        val duration = engine?.currentInterval?.duration as? Duration.Time ?: return
        val total = duration.seconds
        // Only readings strictly inside the step are used.
        if (ergElapsed <= 0.0 || ergElapsed >= total) return
        val startedAt = stepStartedAt ?: return
        // Set before the tolerance check, so even an agreeing report ends erg-elapsed checks for
        // this step.
        anchoredToErgClock = true
        val stepElapsed = scheduler.now() - startedAt
        if (abs(ergElapsed - stepElapsed) <= ANCHOR_TOLERANCE_SECONDS) return
        cancelPending()
        stepStartedAt = scheduler.now() - ergElapsed
        scheduleFromWallClock(ergElapsed)
    }

    /**
     * Cancel every pending cue and freeze the step's elapsed time; [restartsStep] means the
     * step will restart from zero on resume.
     */
    @Synchronized
    fun paused(restartsStep: Boolean = false) {
        cancelPending()
        if (restartsStep) {
            prepSpoken = false
            lowestDigitSpoken = null
        }
        // Null when no step has started. resumed then speaks but schedules nothing.
        elapsedAtPause = if (restartsStep) 0.0 else stepStartedAt?.let { startedAt ->
            scheduler.now() - startedAt
        }
        voice.say(Cue("Paused.", 1.1, haptic = Cue.Haptic.Boundary))
    }

    /** Resume from the frozen elapsed time, if any, and reschedule the step's cues. */
    @Synchronized
    fun resumed() {
        voice.say(Cue("Resuming.", 1.1, haptic = Cue.Haptic.Boundary))
        // "Resuming." is spoken even when there is no frozen time to resume from.
        val frozenElapsed = elapsedAtPause ?: return
        elapsedAtPause = null
        stepStartedAt = scheduler.now() - frozenElapsed
        anchoredToErgClock = false
        scheduleFromWallClock(frozenElapsed)
    }

    /** The paused run moved on to [next]: announce it; a resume starts it from zero. */
    @Synchronized
    fun skippedTo(next: PreparedInterval) {
        cancelPending()
        // A resume after a skip starts the new step from zero.
        elapsedAtPause = 0.0
        prepSpoken = false
        lowestDigitSpoken = null
        announce("Next: ${spokenLine(next)}")
    }

    /** The erg finished the workout itself: speak the finish line if the last step was running. */
    @Synchronized
    fun ergFinishedWorkout(totalMeters: Double) {
        val engine = engine ?: return
        // The last step is the one with a current interval and no next one.
        if (engine.currentInterval != null && engine.nextInterval == null) finish(totalMeters)
    }

    /** The session ended: cancel pending cues and forget the run. */
    @Synchronized
    fun ended() {
        cancelPending()
        runStarted = false
        stepStartedAt = null
        elapsedAtPause = null
    }

    /** Whether the current step's cues are scheduled here rather than driven by the engine. */
    internal fun isScheduledOnWallClock(): Boolean = appCuesScheduled

    private fun finish(totalMeters: Double) {
        // Both boundary and ergFinishedWorkout can reach this. Only the first call per session
        // speaks, until armed resets the flag.
        if (finishSpoken) return
        finishSpoken = true
        voice.say(
            Cue(finishLine(totalMeters), preempt = true, haptic = Cue.Haptic.Finish),
        )
    }

    private fun announce(
        text: String,
        preempt: Boolean = true,
        holdDim: Double? = null,
    ) {
        voice.say(
            Cue(text, preempt = preempt, holdDimSeconds = holdDim, haptic = Cue.Haptic.Boundary),
        )
    }

    /** Speaks one countdown digit and logs how much of the step was left when it was spoken. */
    private fun countdown(tick: Int) {
        synchronized(this) {
            lowestDigitSpoken = minOf(lowestDigitSpoken ?: tick, tick)
            val secondsLeft = stepStartedAt?.let {
                (engine?.currentInterval?.duration as? Duration.Time)?.seconds?.minus(scheduler.now() - it)
            }
            val stepLeft = secondsLeft?.let { "%.2f".format(Locale.ROOT, it) } ?: "?"
            log("[cues] spoke $tick · step $stepLeft s left")
        }
        voice.say(
            Cue(tick.toString(), COUNTDOWN_RATE, preempt = true),
        )
    }

    /** Speaks [first] now and the lower digits one second apart, once per step. */
    private fun scheduleCountdownDigits(first: Int) {
        if (countdownSequenceStarted) return
        countdownSequenceStarted = true
        countdown(first)
        for (tick in first - 1 downTo 1) {
            // With first = 3, "3" is spoken now, "2" after 1 s and "1" after 2 s.
            pending += scheduler.after(first - tick.toDouble()) { countdown(tick) }
        }
    }

    private fun cancelPending() {
        pending.forEach { it.cancel() }
        pending.clear()
        countdownSequenceStarted = false
        // Clearing this hands the prep and countdown back to the engine callbacks until
        // scheduleFromWallClock sets it again.
        appCuesScheduled = false
    }

    private fun isFinalWork(interval: PreparedInterval): Boolean {
        if (interval.kind != IntervalKind.Work || interval.role != SegmentRole.Main) return false
        val intervals = engine?.intervals ?: return false
        // Final work means no later main work step follows it in the engine's intervals.
        return intervals.drop(interval.index + 1)
            .none { it.kind == IntervalKind.Work && it.role == SegmentRole.Main }
    }

    companion object {
        // How long the prep call holds the dim.
        const val PREP_HOLD_DIM = 7.5
        // Shortest lead at which the prep call is still scheduled.
        const val PREP_FLOOR_SECONDS = 5.0
        // Lead of the prep call before the step ends.
        const val PREP_LEAD_SECONDS = 10.0
        // Scheduled countdown digits start this much ahead of their second.
        const val SCHEDULED_CUE_LEAD_SECONDS = 0.1
        const val REST_COUNTDOWN_GO_OFFSET_SECONDS = 0.0
        const val CUE_WARMUP_LEAD_SECONDS = 1.50
        const val COUNTDOWN_RATE = 1.15
        // Clock differences up to this much leave the schedule as it is.
        const val ANCHOR_TOLERANCE_SECONDS = 0.25
        const val DONE_MIN_REST_SECONDS = 10

        /** "Workout complete." plus the distance rowed, from 100 m on. */
        fun finishLine(totalMeters: Double): String {
            var line = "Workout complete."
            // Distances under 100 m are left out. The rest are rounded half away from zero.
            if (totalMeters >= 100) line += " ${SpeechFormat.distance(Rounding.halfAwayFromZeroToInt(totalMeters))}."
            return line
        }
    }
}
