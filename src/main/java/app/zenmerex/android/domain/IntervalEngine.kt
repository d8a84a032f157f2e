/*
 * Tracks progress through a list of prepared intervals by comparing PM5 snapshots against the
 * snapshot taken when the current interval began. A caller invokes start(), then feeds snapshots
 * through ingest(). Ingest fires "upcoming" and 3-2-1 countdown cues before each main work
 * interval. It also advances on elapsed time or distance, unless PM5 sync is enabled, in which
 * case advanceFromPM5() or advanceManually() drive boundaries. Each advance resets the
 * per-interval cue state, moves the origin and reports through the callbacks. The fired-cue set
 * and flag are shared by ingest, ingestRestRemaining, advance, skip, replaceCurrent and reset.
 */
package app.zenmerex.android.domain

import kotlin.math.roundToInt

/**
 * Pure state machine with no knowledge of audio or BLE. It is fed PM5Snapshots
 * (via ingest()) and emits boundary-crossing events via the callbacks.
 */
class IntervalEngine {

    enum class State { Idle, Running, Finished }

    var state: State = State.Idle
        private set

    /**
     * Null whenever the engine is not Running or the index has run past the list; every driver
     * method returns early on null.
     */
    val currentInterval: PreparedInterval?
        get() = if (state == State.Running && currentIndex < intervals.size) intervals[currentIndex] else null

    val nextInterval: PreparedInterval?
        get() = if (state == State.Running && currentIndex + 1 < intervals.size) intervals[currentIndex + 1] else null

    var currentIndex = 0
        private set
    var intervals: List<PreparedInterval> = emptyList()
        private set

    // Snapshot of elapsed + distance at the moment the current interval started.
    var intervalOrigin = PM5Snapshot()
        private set

    // When enabled, ingest() never advances on its own; boundaries come from advanceFromPM5()/advanceManually().
    var pm5SyncEnabled = false
        private set

    // Countdown tracking
    private val firedCountdowns = mutableSetOf<Int>()
    private var firedUpcoming = false

    private var latestSnapshot = PM5Snapshot()

    // Callbacks
    var onBoundary: ((completed: PreparedInterval, elapsed: PM5Snapshot, upcoming: PM5Snapshot) -> Unit)? = null
    var onCountdown: ((n: Int) -> Unit)? = null
    var onUpcoming: ((interval: PreparedInterval, seconds: Int) -> Unit)? = null
    var onAllIntervalsComplete: (() -> Unit)? = null

    fun start(intervals: List<PreparedInterval>, origin: PM5Snapshot) {
        this.intervals = intervals
        currentIndex = 0
        intervalOrigin = origin
        state = if (intervals.isEmpty()) State.Finished else State.Running
    }

    fun setPM5Sync(enabled: Boolean) {
        pm5SyncEnabled = enabled
    }

    fun advanceFromPM5(at: PM5Snapshot) {
        val current = currentInterval ?: return
        advance(at, current)
    }

    fun advanceManually(at: PM5Snapshot) {
        val current = currentInterval ?: return
        advance(at, current)
    }

    fun ingest(snapshot: PM5Snapshot) {
        latestSnapshot = snapshot
        val current = currentInterval ?: return

        // Fire upcoming/countdown callbacks for time-based segments (rest is skipped in PM5 sync mode)
        val duration = current.duration
        // In sync mode, rest countdowns come from ingestRestRemaining() instead, so both paths do
        // not fire.
        if (duration is Duration.Time && !(pm5SyncEnabled && current.kind == IntervalKind.Rest)) {
            val elapsedInBlock = snapshot.elapsedSeconds - intervalOrigin.elapsedSeconds
            val remaining = duration.seconds - elapsedInBlock
            maybeFireUpcoming(remaining)
            fireCountdowns(remaining)
        }

        // In PM5 sync mode boundaries are not derived from the snapshot.
        if (pm5SyncEnabled) return

        // Example: origin at 120 s and a 60 s block advance once a snapshot reports 180 s or more.
        val shouldAdvance = when (val d = current.duration) {
            is Duration.Time -> snapshot.elapsedSeconds - intervalOrigin.elapsedSeconds >= d.seconds
            is Duration.Distance -> snapshot.distanceMeters - intervalOrigin.distanceMeters >= d.meters
            else -> false
        }

        if (shouldAdvance) advance(snapshot, current)
    }

    /**
     * Takes the rest time left as reported externally, rather than deriving it from snapshot
     * deltas.
     */
    fun ingestRestRemaining(remaining: Double) {
        if (state != State.Running || currentInterval?.kind != IntervalKind.Rest) return
        maybeFireUpcoming(remaining)
        fireCountdowns(remaining)
    }

    private fun maybeFireUpcoming(remaining: Double) {
        // Fires at most once per interval, on the first reading that falls between 5 and 10
        // seconds remaining.
        if (firedUpcoming || remaining > 10.0 || remaining < 5.0) return
        val next = nextInterval ?: return
        if (!isCatch(next)) return
        firedUpcoming = true
        onUpcoming?.invoke(next, remaining.roundToInt())
    }

    private fun fireCountdowns(remaining: Double) {
        val next = nextInterval ?: return
        if (!isCatch(next)) return
        // Shift by the lead time so each cue fires slightly ahead of the integer second
        val cueRemaining = remaining - COUNTDOWN_LEAD_SECONDS
        for (tick in intArrayOf(3, 2, 1)) {
            // Each tick fires once, in a 1.5 s band below it. With the 0.7 s lead, tick 3 fires
            // when the real remaining time is between 2.2 and 3.7 s; at 3.5 s remaining,
            // cueRemaining is 2.8, so only tick 3 fires.
            if (cueRemaining < tick.toDouble() && cueRemaining > tick - 1.5 && tick !in firedCountdowns) {
                firedCountdowns.add(tick)
                onCountdown?.invoke(tick)
            }
        }
    }

    fun remainingIntervals(): List<PreparedInterval> =
        if (currentIndex < intervals.size) intervals.subList(currentIndex, intervals.size).toList() else emptyList()

    private fun advance(snapshot: PM5Snapshot, completed: PreparedInterval) {
        val startOfCompleted = intervalOrigin
        currentIndex++
        firedCountdowns.clear()
        firedUpcoming = false

        val reachedEnd = currentIndex >= intervals.size
        var nextOrigin = snapshot

        // For work intervals, the next origin is the planned end rather than the snapshot.
        // Example: a 60 s block starting at 100 s, seen ending at 161.3 s, yields a next origin of
        // 160 s, so the 1.3 s overshoot counts toward the next interval. Rest intervals take the
        // snapshot as is.
        if (completed.kind == IntervalKind.Work) {
            when (val d = completed.duration) {
                is Duration.Time -> nextOrigin = nextOrigin.copy(
                    elapsedSeconds = startOfCompleted.elapsedSeconds + d.seconds
                )
                is Duration.Distance -> nextOrigin = nextOrigin.copy(
                    distanceMeters = startOfCompleted.distanceMeters + d.meters
                )
                else -> {}
            }
        }

        intervalOrigin = nextOrigin
        // State is set before the callbacks run, so handlers already observe Finished on the last
        // boundary.
        if (reachedEnd) state = State.Finished

        onBoundary?.invoke(completed, startOfCompleted, nextOrigin)
        if (reachedEnd) onAllIntervalsComplete?.invoke()
    }

    fun shiftOrigin(byElapsed: Double, byDistance: Double) {
        intervalOrigin = intervalOrigin.copy(
            elapsedSeconds = intervalOrigin.elapsedSeconds + byElapsed,
            distanceMeters = intervalOrigin.distanceMeters + byDistance,
        )
    }

    fun skip(toIndex: Int) {
        if (state != State.Running) return
        // An index equal to the list size finishes the run; the origin is left unchanged.
        currentIndex = toIndex.coerceIn(0, intervals.size)
        firedCountdowns.clear()
        firedUpcoming = false
        if (currentIndex >= intervals.size) state = State.Finished
    }

    fun replaceCurrent(with: PreparedInterval) {
        if (state != State.Running || currentIndex >= intervals.size) return
        val updated = intervals.toMutableList()
        updated[currentIndex] = with
        intervals = updated
        firedCountdowns.clear()
        firedUpcoming = false
    }

    fun resetOriginToZero() {
        intervalOrigin = PM5Snapshot()
    }

    /**
     * Keeps the intervals and index, but currentInterval turns null, so ingest and the advance
     * methods do nothing.
     */
    fun stop() { state = State.Finished }

    fun reset() {
        state = State.Idle
        currentIndex = 0
        intervals = emptyList()
        firedCountdowns.clear()
        firedUpcoming = false
        intervalOrigin = PM5Snapshot()
        latestSnapshot = PM5Snapshot()
        pm5SyncEnabled = false
    }

    /**
     * Uses the snapshot from the last ingest(). Example: 30 s into a 60 s block gives 0.5;
     * overshoot clamps to 1.0.
     */
    val progressInCurrent: Double get() {
        val current = currentInterval ?: return 0.0
        return when (val d = current.duration) {
            is Duration.Time -> {
                val elapsed = latestSnapshot.elapsedSeconds - intervalOrigin.elapsedSeconds
                (elapsed / d.seconds).coerceIn(0.0, 1.0)
            }
            is Duration.Distance -> {
                val traveled = latestSnapshot.distanceMeters - intervalOrigin.distanceMeters
                (traveled / d.meters).coerceIn(0.0, 1.0)
            }
            else -> 0.0
        }
    }

    /**
     * Only work intervals with the Main role get upcoming and countdown cues.
     */
    private fun isCatch(interval: PreparedInterval): Boolean =
        interval.kind == IntervalKind.Work && interval.role == SegmentRole.Main

    companion object {
        const val COUNTDOWN_LEAD_SECONDS = 0.7
    }
}
