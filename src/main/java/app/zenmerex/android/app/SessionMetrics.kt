package app.zenmerex.android.app

import app.zenmerex.android.ble.PM5DataStream
import app.zenmerex.android.domain.DistanceTracker
import app.zenmerex.android.domain.Duration
import app.zenmerex.android.domain.ErgClockSync
import app.zenmerex.android.domain.ErgClockTracker
import app.zenmerex.android.domain.ErgReading
import app.zenmerex.android.domain.IntervalEngine
import app.zenmerex.android.domain.IntervalKind
import app.zenmerex.android.domain.LapTracker
import app.zenmerex.android.domain.PaceMath
import app.zenmerex.android.domain.PowerMath
import app.zenmerex.android.domain.Rounding
import kotlin.math.max
import kotlin.math.min

/**
 * One tick's display metrics, computed from a single snapshot of the PM5 broadcast together with
 * the interval engine, the lap tracker and the distance / elapsed-time trackers.
 *
 * The broadcast is read once into [reading]; the session, interval, rest and free-mode numbers
 * below are derived from it and from the constructor arguments.
 */
internal class SessionMetrics(
    /** the latest broadcast snapshot. */
    private val latest: PM5DataStream.Latest,
    /** owns the current interval and its origin. */
    private val engine: IntervalEngine,
    /** completed, current and session laps, plus the free-mode origin. */
    private val laps: LapTracker,
    /** the session distance tracker. */
    private val distance: DistanceTracker,
    /** the session elapsed-time tracker. */
    private val ergClock: ErgClockTracker,
    /** the smoothed work-interval clock. */
    private val workClockSync: ErgClockSync,
    /** the current time, on the same clock as the other timestamps. */
    private val now: Double,
    /** when [latest]'s general status arrived, if it has. */
    private val generalStatusAt: Double?,
    /** EMA of general-status arrival gaps (see [nextBroadcastGapEma]). */
    private val broadcastGapEma: Double,
    /** whether a session is running. */
    private val isSessionActive: Boolean,
    /** an explicit pause stops the smoothed clock advancing. */
    private val isPaused: Boolean,
    /** nothing reads as measured until the first stroke. */
    private val isAwaitingFirstStroke: Boolean,
    /** a pause mid-workout zeroes the measured interval seconds. */
    private val pausedMidWorkout: Boolean,
    /** when the last stroke arrived; the live-watts term gates on it. */
    private val lastStrokeAt: Double?,
    /** the current rest's anchor: (remaining rest seconds, time they were captured). */
    private val restAnchor: Pair<Double, Double>?,
    /** when the current interval started. */
    private val currentIntervalStartedAt: Double?,
    /** lower bound for the PM5's elapsed seconds. */
    private val pmElapsedFloor: Double,
    /** heart rate from a connected strap, overriding the PM5's. */
    private val strapBpm: Int?,
    /** the monitor's display lag, subtracted from the displayed clocks. */
    private val lcdRenderLag: Double,
    /** when true, free mode prefers the PM5's own average pace. */
    private val prefersErgFreeAverage: Boolean = true,
) {
    /** The broadcast, projected once per snapshot; the headline numbers below read it. */
    val reading: ErgReading by lazy {
        // Lazy, so every getter on this instance reads one projection of the same snapshot.
        val gs = latest.generalStatus
        ErgReading(
            arrivedAt = generalStatusAt,
            ergSeconds = ergClock.total(gs?.elapsedSeconds),
            intervalSeconds = if (gs != null) max(gs.elapsedSeconds, pmElapsedFloor) else 0.0,
            metres = distance.total(gs?.distanceMeters),
            intervalMetres = max(0.0, (gs?.distanceMeters ?: 0.0) -
                engine.intervalOrigin.distanceMeters),
            watts = latest.additionalStroke?.strokePowerWatts ?: 0,
            strokeRate = latest.additionalStatus1?.strokeRate ?: 0,
            heartRate = latest.additionalStatus1?.heartRate ?: 0,
        )
    }
    private val currentKind get() = engine.currentInterval?.kind
    /** Half the broadcast-gap EMA, at most 0.3 s. */
    private val latchStaleness: Double
        get() = min(0.3, broadcastGapEma / 2)
    /** the session's total distance. */
    val sessionTotalMeters: Double get() = reading.metres
    /** the session's total elapsed seconds. */
    val sessionErgSeconds: Double get() = reading.ergSeconds
    /** a stroke arrived within the last 1.5 s. */
    val isStrokeFresh: Boolean
        get() = lastStrokeAt?.let { now - it < 1.5 } ?: false

    /**
     * Live watts: during a rest the speed-derived rest watts, otherwise the last stroke's power
     * while strokes are fresh, else 0.
     */
    val currentLiveWatts: Int
        get() = when (currentKind) {
            // Rest watts follow the PM5's speed and ignore stroke freshness.
            IntervalKind.Rest -> restCurrentWatts
            // Do not freeze the last burst while ticks continue during a pause/grace.
            else -> if (isStrokeFresh) latest.additionalStroke?.strokePowerWatts ?: 0 else 0
        }
    /**
     * Rest distance: the PM5's rest distance when positive, else the current interval's distance;
     * 0 outside a rest.
     */
    val restMeters: Double get() =
        if (currentKind != IntervalKind.Rest) 0.0
        else latest.additionalStatus1?.restDistanceMeters?.takeIf { it > 0 }?.toDouble() ?: currentIntervalMeters

    val restAvgWatts: Int
        get() {
            val elapsed = measuredIntervalSeconds
            val dist = restMeters
            // Below 2 s or with no distance the average is 0 instead of a noisy or divide-by-zero
            // split.
            return if (elapsed < 2.0 || dist <= 0.0) 0 else PowerMath.avgWattsFromSplit(elapsed, dist)
        }

    val restAvgPaceSecondsPer500m: Double
        get() {
            val elapsed = measuredIntervalSeconds
            val dist = restMeters
            return if (elapsed < 2.0 || dist <= 0.0) 0.0 else PaceMath.secondsPer500m(elapsed, dist)
        }
    /** Watts from the PM5's live speed during a rest. */
    val restCurrentWatts: Int
        get() {
            val speed = latest.additionalStatus1?.speedMetersPerSecond ?: 0.0
            // Outside a rest this is always 0, so it never leaks into work watts.
            return if (currentKind != IntervalKind.Rest || measuredIntervalSeconds < 2.0 || speed <= 0.0) 0
            else PowerMath.avgWattsFromSpeed(speed)
        }

    val restCurrentPaceSecondsPer500m: Double
        get() {
            val speed = latest.additionalStatus1?.speedMetersPerSecond ?: 0.0
            return if (currentKind != IntervalKind.Rest || measuredIntervalSeconds < 2.0 || speed <= 0.0) 0.0
            else 500.0 / speed
        }
    /** Strap BPM if a strap is connected, else the PM5's heart rate; `0` = none. */
    val liveHeartRate: Int
        get() = strapBpm ?: latest.additionalStatus1?.heartRate?.takeIf { it > 0 } ?: 0
    /**
     * Session average watts: a time-weighted fold over the completed laps plus the current
     * interval (or the free segment when no interval runs). Before any measured time it falls
     * back to the session lap's average.
     */
    val displaySessionAvgWatts: Int
        get() {
            // Time-weighted mean: a 200 W lap of 60 s and a current 100 W over 30 s give (12000 +
            // 3000) / 90 = 166.67, rounded to 167.
            var wattSeconds = 0.0; var seconds = 0.0
            for (lap in laps.completed) {
                // Laps with zero or negative time are skipped so they can't add or subtract
                // weight.
                if (lap.actualSeconds <= 0) continue
                wattSeconds += lap.avgPower * lap.actualSeconds
                seconds += lap.actualSeconds
            }
            val curr = engine.currentInterval
            val secs = if (curr != null) measuredIntervalSeconds else freeSegmentSeconds
            // A rest contributes the current lap's fold rather than the work average, which is 0
            // outside work.
            val watts = if (curr == null) freeSegmentAvgWatts
                else if (curr.kind == IntervalKind.Work) currentLapAvgWatts else laps.current.avgPower
            // Zero seconds or zero watts are left out so an unmeasured current stretch doesn't
            // dilute the completed laps.
            if (secs > 0 && watts > 0) {
                wattSeconds += watts * secs
                seconds += secs
            }
            return if (seconds > 0) Rounding.halfAwayFromZeroToInt(wattSeconds / seconds)
                else laps.session.avgPower
        }
    /**
     * A running work interval's average watts; 0 outside work.
     */
    val currentLapAvgWatts: Int
        get() {
            val curr = engine.currentInterval ?: return 0
            if (curr.kind != IntervalKind.Work) return 0
            // Precedence: the PM5's interval average when synced, then the measured split
            // blended with the current lap's fold, then the fold alone.
            if (engine.pm5SyncEnabled) {
                val pm5Watts = latest.additionalStatus2?.intervalAvgPowerWatts ?: 0
                if (pm5Watts > 0) return pm5Watts
            }
            val stretch = intervalStretch()
            val split = PowerMath.avgWattsFromSplit(stretch.seconds, stretch.metres)
            val fold = laps.current.avgPower
            if (stretch.seconds >= 2.0 && split > 0) {
                // Integer mean of split and fold, rounding a .5 upward: split 201 and fold 200
                // give (201 + 200 + 1) / 2 = 201.
                return if (fold <= 0) split else (split + fold + 1) / 2
            }
            return fold
        }

    /** Average pace over the current interval's measured stretch. */
    val avgPaceInIntervalSecondsPer500m: Double
        get() = intervalStretch().let { PaceMath.secondsPer500m(it.seconds, it.metres) }

    private fun intervalStretch(): ErgReading.Stretch =
        ErgReading.Stretch(measuredIntervalSeconds, reading.intervalMetres)
    /** Distance covered in the current interval. */
    val currentIntervalMeters: Double get() = reading.intervalMetres
    /** The free-mode stretch since the laps' free origin. */
    val freeSegmentSeconds: Double get() = freeStretch().seconds
    val freeSegmentMeters: Double get() = freeStretch().metres
    private fun freeStretch(): ErgReading.Stretch =
        laps.freeOrigin?.let { reading.stretch(it.first, it.second) }
            ?: ErgReading.Stretch(0.0, 0.0) // no free origin yet
    /** Free-segment seconds for display, shifted by the latch staleness and the render lag. */
    val freeSegmentDisplaySeconds: Double
        get() = max(0.0, freeSegmentSeconds + latchStaleness - lcdRenderLag)
    /** The PM5's average pace when [prefersErgFreeAverage] and it is valid, else the free
     * stretch's own pace once it has 2 s and some distance. */
    val freeSegmentAvgPaceSecondsPer500m: Double get() {
        val pm5Pace = latest.additionalStatus1?.averagePaceSecondsPer500m ?: 0.0
        // Infinite or non-positive PM5 paces fall through to the measured stretch.
        if (prefersErgFreeAverage && pm5Pace > 0 && pm5Pace.isFinite()) return pm5Pace
        val stretch = freeStretch()
        // Needs 2 s and some distance before a pace is given; otherwise 0.
        return if (stretch.seconds < 2.0 || stretch.metres <= 0) 0.0
        else PaceMath.secondsPer500m(stretch.seconds, stretch.metres)
    }
    /** Watts for [freeSegmentAvgPaceSecondsPer500m]. */
    val freeSegmentAvgWatts: Int get() = freeSegmentAvgPaceSecondsPer500m
        .takeIf { it > 0 }
        ?.let { PowerMath.avgWattsFromPace500(it) }
        ?: 0
    /** Fill progress 0...1 for time- or distance-set intervals; 0 for open ones. */
    val intervalProgress: Double get() {
        val curr = engine.currentInterval ?: return 0.0
        return when (val duration = curr.duration) {
            is Duration.Time -> {
                // A zero or negative time target reads 0 rather than dividing by it.
                if (duration.seconds <= 0) 0.0
                else (smoothedIntervalElapsedSeconds / duration.seconds).coerceIn(0.0, 1.0)
            }
            is Duration.Distance -> engine.progressInCurrent.coerceIn(0.0, 1.0)
            Duration.Open -> 0.0
        }
    }
    /**
     * Measured seconds in the current interval, capped at its time target. 0 while the session
     * is inactive, before the first stroke, or when paused mid-workout.
     */
    val measuredIntervalSeconds: Double
        get() {
        // Unlike the smoothed clock, a mid-workout pause zeroes this value, which in turn zeroes
        // the rest averages and this interval's share of the session average.
        if (!isSessionActive || isAwaitingFirstStroke || pausedMidWorkout) return 0.0
        val curr = engine.currentInterval ?: return 0.0
        val target: Int? = (curr.duration as? Duration.Time)?.seconds
        return when (curr.kind) {
            IntervalKind.Work -> {
                // Clamped at 0 so an origin ahead of the PM5's interval seconds can't go negative.
                var stretch = max(0.0, reading.intervalSeconds - appDrivenIntervalZero)
                if (target != null) stretch = min(target.toDouble(), stretch)
                stretch
            }
            // A timed rest with an anchor counts its target minus the anchored remaining seconds;
            // otherwise the rest is measured from the interval origin.
            IntervalKind.Rest -> {
                val remaining = restAnchor?.first
                if (target != null && remaining != null)
                    // Uses the remaining seconds as captured, not advanced to now: target 60 with
                    // 45 remaining gives 15 until the anchor changes.
                    min(target.toDouble(), max(0.0, target - remaining))
                else max(0.0, reading.intervalSeconds - engine.intervalOrigin.elapsedSeconds)
            }
        }
    }

    /**
     * The interval origin to subtract when the PM5 doesn't sync the intervals; 0 when it does.
     */
    private val appDrivenIntervalZero: Double
        get() = if (engine.pm5SyncEnabled) 0.0 else engine.intervalOrigin.elapsedSeconds
    /**
     * Smoothed interval elapsed seconds for display, capped at the time target.
     * - Open rests count up from [currentIntervalStartedAt].
     * - Timed rests count the target minus the remaining seconds, taken from [restAnchor], else the
     *   PM5's rest seconds, else the start time; targetless rests read 0.
     * - Work reads the PM5 elapsed (floored at [pmElapsedFloor]) and advances it between packets.
     */
    val smoothedIntervalElapsedSeconds: Double
        get() {
            if (!isSessionActive || isAwaitingFirstStroke) return 0.0
            val curr = engine.currentInterval ?: return 0.0
            val target: Int? = (curr.duration as? Duration.Time)?.seconds
            if (curr.kind == IntervalKind.Rest) {
                if (curr.duration is Duration.Open) {
                    // Open rests count wall time from the interval start, never below 0.
                    return currentIntervalStartedAt?.let { max(0.0, now - it) } ?: 0.0
                }
                else {
                    return target?.let { total ->
                        val anchor = restAnchor
                        val remaining = if (anchor != null) {
                            // The anchored remaining counts down with wall time: anchor (30 s,
                            // t=100) at now=110 leaves 20 s, so a 60 s rest reads 40 s.
                            max(0.0, anchor.first - (now - anchor.second))
                        } else {
                            // A zero rest-seconds value falls through to the start time, and with
                            // no start time the whole target remains (reads 0).
                            latest.additionalStatus1?.restSeconds?.takeIf { it > 0 }
                                ?: currentIntervalStartedAt?.let {
                                    max(0.0, total - (now - it))
                                }
                                ?: total.toDouble()
                        }
                        // Remaining above the target clamps to 0, and elapsed never exceeds the
                        // target.
                        min(total.toDouble(), max(0.0, total - remaining))
                    } ?: 0.0
                }
            }
            // Work needs a general status; without one the clock reads 0.
            val gs = latest.generalStatus ?: return 0.0
            var value = max(gs.elapsedSeconds, pmElapsedFloor)
            // With no arrival time the age is infinite, which skips the synced branch; the else
            // branch also needs an arrival time, so the value stays unadvanced.
            val age = generalStatusAt?.let { now - it } ?: Double.POSITIVE_INFINITY
            val fresh = workClockSync.intervalElapsed(now)
            // While paused neither branch runs, so the raw PM5 elapsed (floored) is shown without
            // advancing and without the render lag taken off.
            if (!isPaused && age <= 1.0 && fresh != null) {
                // Recent packet: use the synced work clock.
                value = max(0.0, fresh - lcdRenderLag)
            } else if (!isPaused && generalStatusAt != null) {
                // Older packet: advance by its age, at most 0.75 s.
                value += min(0.75, max(0.0, age))
                value -= lcdRenderLag
            }
            // Subtracted after the lag adjustment; it is 0 when the PM5 syncs intervals, so PM5
            // elapsed is then already interval-relative.
            value -= appDrivenIntervalZero
            return if (target == null) max(0.0, value)
            else min(target.toDouble(), max(0.0, value))
        }

    companion object {
        /** starting broadcast gap, in seconds. */
        const val INITIAL_BROADCAST_GAP = 0.5
        /** stall allowance, in seconds. */
        const val STALL_ALLOWANCE = 1.0

        /** EMA fold for the broadcast-gap estimate; each gap is first clamped to 0.02...1.5 s. */
        fun nextBroadcastGapEma(ema: Double, gapSeconds: Double): Double =
            0.9 * ema + 0.1 * gapSeconds.coerceIn(0.02, 1.5)
    }
}
