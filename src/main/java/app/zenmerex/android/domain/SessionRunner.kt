package app.zenmerex.android.domain

import java.time.Clock
import java.time.Instant

/**
 * In-memory owner of one rowing session: the clock, the recorder, arm/start, pause/resume,
 * heart-rate forwarding, and end-to-finalized-[Session].
 */
class SessionRunner(
    private val clock: SessionClock,
    private val recorder: SessionRecorder,
    private val wall: Clock = Clock.systemUTC(),
    private val source: ErgEventSource? = null,
    private val strapBpm: () -> Int? = { null },
    private val heartRateAllowed: () -> Boolean = { true },
    private val calories: () -> Int? = { null },
) {
    var runPhase: RunPhase = RunPhase.Idle
        private set
    /** True when the current pause was requested mid-workout; rowing then resumes it. */
    var pausedMidWorkout = false
        private set
    /** True when the current pause came from [autoPause]. */
    var autoPaused = false
        private set
    /** While set, incoming events only update [latestGeneralStatus]; nothing is recorded and the phase does not change. */
    var isProgrammingErg = false
    var latestGeneralStatus: SessionEvent.GeneralStatus? = null
        private set
    val isPaused: Boolean get() = runPhase == RunPhase.Paused
    val isSessionActive: Boolean get() = runPhase != RunPhase.Idle

    /** Start a fresh session: reset the clock, open the recorder, move to armed. */
    fun start(at: Instant = wall.instant()) {
        clock.reset()
        recorder.start(at)
        latestGeneralStatus = null
        lastStrokeAt = null
        pausedMidWorkout = false
        autoPaused = false
        strapHeartRateRecorded = false
        runPhase = RunPhase.Armed
        if (source != null) {
            // Each start attaches a sink that feeds events to ingest stamped with wall time; end
            // detaches it.
            source.attachErgEventSink { ingest(it) }
        }
    }

    /**
     * Handle an incoming event: it may resume an armed or resumable paused session, and while rowing it is
     * forwarded to the recorder, together with a strap heart-rate sample on each General Status.
     */
    fun ingest(event: SessionEvent, at: Instant = wall.instant()) {
        // Before start and after end every event is dropped, including General Status.
        if (!isSessionActive) return
        if (event is SessionEvent.GeneralStatus) {
            // Kept even while programming, so the backdating in beginRowingFromFirstStroke uses
            // the newest PM elapsed time.
            latestGeneralStatus = event
        }
        // While the erg is being programmed, transient PM state must not open the clock or write into
        // the live session.
        if (isProgrammingErg) return

        // A recent stroke plus positive stroke power counts as rowing.
        if (event is SessionEvent.StrokeData) lastStrokeAt = at
        // Power alone does not resume: a Stroke Data must have arrived under 1.5 s earlier. Stroke
        // at 10.0 s, power at 11.2 s resumes; power at 11.6 s does not.
        if (event is SessionEvent.AdditionalStrokeData &&
            event.strokePowerWatts > 0 &&
            isStrokeFresh(at) &&
            resumesByRowing()
        ) {
            resume()
        }

        // Only a non-zero rowing state in General Status counts as rowing; an idle state must not resume.
        if (event is SessionEvent.GeneralStatus &&
            event.rowingState != 0 &&
            resumesByRowing()
        ) {
            resume()
        }

        // An event that did not resume is dropped. An event that did resume has already moved the
        // phase to Rowing, so it is recorded.
        if (runPhase == RunPhase.Armed || runPhase == RunPhase.Paused) return
        recorder.record(event, at)
        if (event is SessionEvent.GeneralStatus) {
            // The strap sample shares the General Status timestamp, so heart rate is sampled at
            // the General Status rate.
            val reading = strapReading(strapBpm(), heartRateAllowed(), strapHeartRateRecorded)
            reading.record?.let { recorder.record(SessionEvent.HeartRateSample(it), at) }
            strapHeartRateRecorded = reading.recorded
        }
    }

    /** Pause a rowing session and begin a clock pause. */
    fun pause(midWorkout: Boolean = false) {
        // Only Rowing can pause, so a second pause keeps the first pause's flag and does not begin
        // another clock pause.
        if (runPhase != RunPhase.Rowing) return
        runPhase = RunPhase.Paused
        pausedMidWorkout = midWorkout
        clock.beginPause()
    }

    /** Pause a rowing session and mark the pause as automatic. */
    fun autoPause() {
        if (runPhase != RunPhase.Rowing) return
        runPhase = RunPhase.Paused
        autoPaused = true
        clock.beginPause()
    }

    /**
     * From Armed, starts rowing (see [beginRowingFromFirstStroke]). From Paused it ends the clock pause
     * and goes back to rowing.
     */
    fun resume() {
        if (runPhase == RunPhase.Armed) {
            beginRowingFromFirstStroke()
            return
        }
        // Rowing and Idle are left unchanged.
        if (runPhase != RunPhase.Paused) return
        clock.endPause()
        runPhase = RunPhase.Rowing
        pausedMidWorkout = false
        autoPaused = false
    }

    /**
     * Armed → Rowing. On the first start the clock is backdated by the PM elapsed time from the latest
     * General Status (zero when none has arrived yet); otherwise the pending clock pause is ended.
     */
    private fun beginRowingFromFirstStroke() {
        if (runPhase != RunPhase.Armed) return
        // A null startedAt means the clock has not started since reset. After rearm it is set, so
        // the pause that rearm began is ended instead.
        if (clock.startedAt == null) {
            val now = wall.instant()
            val pmElapsed = latestGeneralStatus?.elapsedSeconds ?: 0.0
            // PM elapsed 12.5 s gives startedAt = now − 12,500,000,000 ns. Any fraction of a
            // nanosecond is truncated.
            val startedAt = now.minusNanos(((pmElapsed * 1_000_000_000L)).toLong())
            clock.start(startedAt, now)
            clock.endPause(now)    // same start+end: don't count any of the armed time
        } else {
            clock.endPause()
        }
        runPhase = RunPhase.Rowing
    }

    /** Move an active session back to armed and begin a clock pause. */
    fun rearm() {
        if (!isSessionActive) return
        runPhase = RunPhase.Armed
        pausedMidWorkout = false
        autoPaused = false
        clock.beginPause()
    }

    /** End the session, finalize the recording, and detach from the event source. Returns the
     *  finalized [Session], or null if nothing was being captured. */
    fun end(at: Instant = wall.instant()): Session? {
        // A second end returns null and changes nothing.
        if (!isSessionActive) return null
        // The clock and recorder are ended before the totals and the session are read below.
        clock.end()
        recorder.end(at)
        source?.detachErgEventSink()
        runPhase = RunPhase.Idle
        pausedMidWorkout = false
        autoPaused = false
        lastStrokeAt = null
        // Calories and clock totals are captured here at end.
        val total = clock.elapsedSeconds()
        // A total of zero or less leaves both totals null. Active seconds are never reported
        // without a total.
        return recorder.session?.copy(
            totalCalories = calories(),
            elapsedSeconds = if (total > 0) total else null,
            activeSeconds = if (total > 0) clock.activeSeconds() else null,
        )
    }

    /** Result of the strap heart-rate policy: the value to record (if any) and the new latch state. */
    data class StrapReading(val record: Int?, val recorded: Boolean)

    private var lastStrokeAt: Instant? = null

    // A plain manual pause is never resumed by rowing; only an auto pause or a mid-workout pause
    // is.
    private fun resumesByRowing(): Boolean =
        runPhase == RunPhase.Armed ||
            (runPhase == RunPhase.Paused && (autoPaused || pausedMidWorkout))

    private fun isStrokeFresh(now: Instant): Boolean {
        val last = lastStrokeAt
        // The comparison is strict: exactly 1.5 s is stale.
        return last != null && SessionSplits.secondsBetween(last, now) < strokeFreshnessSeconds
    }

    // Set once a strap value is recorded. It lets a dropped strap write a single 0 marker.
    private var strapHeartRateRecorded = false

    companion object {
        const val strokeFreshnessSeconds = 1.5

        /** A strap reading WITH consent is recorded and latches; one WITHOUT consent neither records nor
         *  changes the latch; no reading records a single 0 marker if one was recorded before and clears
         *  the latch, otherwise nothing. */
        fun strapReading(bpm: Int?, consent: Boolean, recordedBefore: Boolean): StrapReading = when {
            // Readings 72, null, null with consent record 72, then 0, then nothing.
            bpm != null ->
                if (consent) StrapReading(bpm, true) else StrapReading(null, recordedBefore)
            recordedBefore -> StrapReading(0, false)
            else -> StrapReading(null, false)
        }

        /** True while rowing with no current interval and a zero rowing state. */
        fun shouldAutoPause(
            runPhase: RunPhase,
            hasCurrentInterval: Boolean,
            rowingState: Int,
        ): Boolean = runPhase == RunPhase.Rowing && !hasCurrentInterval && rowingState == 0

        /** True only for stroke data with positive stroke power. */
        internal fun isActiveRowingEvent(event: SessionEvent): Boolean = when (event) {
            is SessionEvent.AdditionalStrokeData -> event.strokePowerWatts > 0
            else -> false
        }
    }
}
