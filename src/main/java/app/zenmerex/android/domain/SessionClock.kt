package app.zenmerex.android.domain

import java.time.Clock
import java.time.Instant
import kotlin.math.max

/**
 * Wall-clock / active-time accounting for a session, pure and clock-injected. Readings:
 *
 * - [elapsedSeconds] — total wall time since start
 * - [activeSeconds]  — elapsed minus accumulated pauses (the recorded timer)
 *
 * Once started, "now" is derived from [monotonic] offset from a wall anchor, so
 * derived maths are immune to wall-clock steps; [wall] supplies the anchor and the
 * fallback before start.
 */
class SessionClock(
    private val monotonic: MonotonicNanos,
    private val wall: Clock = Clock.systemUTC(),
) {
    var startedAt: Instant? = null
        private set
    var endedAt: Instant? = null
        private set
    /**
     * Holds closed pauses only. An open pause is added on read, up to the reading instant.
     */
    var accumulatedPauseSeconds: Double = 0.0
        private set
    /** Non-null while a pause is open (between [beginPause] and [endPause]). */
    var pauseStartedAt: Instant? = null
        private set

    private var anchorWall: Instant? = null
    private var anchorMono: Long? = null

    /**
     * Start the clock. It opens with a pause running from [pausedSince], or from
     * [now] when that is null.
     */
    fun start(now: Instant = wall.instant(), pausedSince: Instant? = null) {
        startedAt = now
        endedAt = null
        accumulatedPauseSeconds = 0.0
        pauseStartedAt = pausedSince ?: now
        // The clock opens paused. The wall anchor is paired with the monotonic reading taken now,
        // and later resolved instants are that anchor plus the monotonic delta.
        anchorWall = pausedSince ?: now
        anchorMono = monotonic.nanos()
    }

    /** Return to the not-started state. */
    fun reset() {
        startedAt = null
        endedAt = null
        accumulatedPauseSeconds = 0.0
        pauseStartedAt = null
        anchorWall = null
        anchorMono = null
    }

    fun beginPause(now: Instant? = null) {
        // A second begin keeps the earlier start, so nested calls never shorten the pause.
        if (pauseStartedAt != null) return
        pauseStartedAt = resolve(now)
    }

    fun endPause(now: Instant? = null) {
        // With no open pause this is a no-op, so repeated calls add nothing.
        val started = pauseStartedAt ?: return
        accumulatedPauseSeconds += SessionSplits.secondsBetween(started, resolve(now))
        pauseStartedAt = null
    }

    /** Drop an open pause WITHOUT adding its duration. */
    fun cancelPause() {
        pauseStartedAt = null
    }

    /**
     * Halt the run: close any open pause so it counts as accumulated pause, and set
     * [endedAt] so every reading freezes.
     */
    fun end(now: Instant? = null) {
        val t = resolve(now)
        // The pause is closed at the same instant as the end, so pause and elapsed totals agree.
        endPause(t)
        endedAt = t
    }

    /** Active (recorded) seconds — elapsed minus accumulated pauses. 0 until started. */
    fun activeSeconds(asOf: Instant? = null): Double {
        val start = startedAt ?: return 0.0
        val end = endedAt ?: resolve(asOf)
        val pauses = accumulatedPauseSeconds +
            (pauseStartedAt?.let { SessionSplits.secondsBetween(it, end) } ?: 0.0)
        return timer(start, end, pauses)
    }

    /** Total elapsed seconds since start. 0 until started. */
    fun elapsedSeconds(asOf: Instant? = null): Double {
        val start = startedAt ?: return 0.0
        return elapsed(start, endedAt ?: resolve(asOf))
    }

    /** Resolve an instant to a monotonic-consistent one (explicit stamps pass through). */
    private fun resolve(now: Instant?): Instant = now ?: stableNow()

    private fun stableNow(): Instant {
        val w = anchorWall
        val m = anchorMono
        // Example: anchor T plus 5,000,000,000 ns of monotonic progress resolves to T+5 s,
        // whatever the wall clock did. Before start there is no anchor, so the wall clock is read.
        return if (w != null && m != null) w.plusNanos(monotonic.nanos() - m) else wall.instant()
    }

    companion object {
        /** Elapsed wall span between two instants, never negative. */
        fun elapsed(start: Instant, now: Instant): Double = max(0.0, SessionSplits.secondsBetween(start, now))

        /** Active timer = elapsed minus pauses, never negative. */
        fun timer(start: Instant, now: Instant, pausedTotal: Double): Double =
            max(0.0, SessionSplits.secondsBetween(start, now) - pausedTotal)
    }
}
