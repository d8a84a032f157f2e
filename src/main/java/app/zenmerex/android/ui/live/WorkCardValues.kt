/*
 * Turns one prepared interval, the live session state and the live metrics into the text and
 * numbers a live work card shows. The interval average is computed once when the object is built,
 * while every other member is a getter re-evaluated on each read. The metric unit picks between
 * watt and pace branches throughout. The interval's duration kind (time, distance or open) chooses
 * the goal, the progress text and what the secondary cell shows. The projection and its label and
 * value follow from that goal, and diff compares lap averages with the interval target.
 */
package app.zenmerex.android.ui.live

import app.zenmerex.android.domain.DistanceDisplay
import app.zenmerex.android.domain.Duration
import app.zenmerex.android.domain.IntervalAverage
import app.zenmerex.android.domain.IntervalKind
import app.zenmerex.android.domain.IntervalProjection
import app.zenmerex.android.domain.LiveFormat
import app.zenmerex.android.domain.MetricDisplay
import app.zenmerex.android.domain.PaceMath
import app.zenmerex.android.domain.PreparedInterval
import app.zenmerex.android.domain.Rounding
import app.zenmerex.android.domain.SegmentRole
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Display values for the live work card.
 */
class WorkCardValues(
    val interval: PreparedInterval,
    val state: LiveSessionState,
    val metrics: LiveMetrics,
    val restSeconds: Double?,
) {
    /**
     * Captured once at construction, so restAvgSub and avgTargetValue both format this same
     * snapshot rather than recomputing it per read.
     */
    private val average: IntervalAverage = displayedIntervalAverage(state, metrics)

    val isRest: Boolean get() = interval.kind == IntervalKind.Rest

    val unit: MetricDisplay get() = state.metricDisplay

    // MARK: - Header / progress

    val headerTitle: String
        get() {
            val parts = mutableListOf<String>()
            // Planless sessions show "rep OF total", for example "3 OF 5 · name". When repPosition
            // returns null, or the session has a plan, the title falls back to main-rep numbering.
            val planless = if (state.isPlanless) LapListModel.repPosition(state.intervals, state.currentIndex) else null
            if (planless != null) {
                parts += "${planless.rep} OF ${planless.of}"
            } else {
                val main = LapListModel.mainRepPosition(state.intervals, state.currentIndex)
                // In structured sessions only Main segments get the "REP n" prefix. Other roles
                // show just the display name.
                if (main != null && interval.role == SegmentRole.Main) parts += "REP ${main.rep}"    // structured Main segments only
            }
            parts += interval.displayName
            return parts.joinToString(" · ")
        }

    val progressText: String
        get() = when (val d = interval.duration) {
            is Duration.Time -> "${LiveFormat.hms(metrics.smoothedIntervalElapsedSeconds)} / ${LiveFormat.hms(d.seconds.toDouble())}"
            is Duration.Distance -> {
                // Uses the rounded distanceMetres, so 1234.5 m done counts as 1235 before
                // grouping.
                val done = DistanceDisplay.groupedMetres(distanceMetres)
                val target = DistanceDisplay.groupedMetres(d.meters)
                "$done / $target m"
            }
            // Open intervals have no target, so only elapsed time is shown.
            Duration.Open -> LiveFormat.hms(metrics.smoothedIntervalElapsedSeconds)
        }

    val restLeadLabel: String get() = if (unit == MetricDisplay.Power) "POWER" else "PACE"
    val restCurrentValue: String
        get() = when (unit) {
            // Zero or negative readings show a dash instead of 0.
            MetricDisplay.Power -> if (metrics.restDisplayCurrentWatts > 0) metrics.restDisplayCurrentWatts.toString() else "—"
            MetricDisplay.Pace -> if (metrics.restDisplayCurrentPaceSecondsPer500m > 0) PaceMath.formatTenths(metrics.restDisplayCurrentPaceSecondsPer500m) else "—"
        }
    val restAvgSub: String get() = "⌀ ${average.text(unit)}"

    /** Secondary rest value: elapsed time on distance intervals, rest metres otherwise. */
    val restOtherAxisValue: String
        get() = if (interval.duration is Duration.Distance)
            /**
             * On distance intervals distance is already the progress axis, so this cell shows
             * time. Time and open intervals show rest metres, rounded half away from zero.
             */
            LiveFormat.hms(metrics.smoothedIntervalElapsedSeconds)
        else
            DistanceDisplay.groupedMetres(Rounding.halfAwayFromZeroToInt(metrics.restMeters))

    /** Label of the other-axis cell (time on distance intervals, distance otherwise). */
    val otherAxisLabel: String        get() = if (interval.duration is Duration.Distance) "TIME" else "DISTANCE"
    /**
     * Follows the same axis rule as otherAxisLabel, but reads interval metres rather than rest
     * metres.
     */
    val otherAxisValue: String get() = if (interval.duration is Duration.Distance)
        LiveFormat.hms(metrics.smoothedIntervalElapsedSeconds) else DistanceDisplay.groupedMetres(distanceMetres)

    // MARK: - Goal / window / projection

    val goal: IntervalProjection.Goal get() = when (val d = interval.duration) {
        is Duration.Distance -> IntervalProjection.Goal.Distance(d.meters)
        is Duration.Time -> IntervalProjection.Goal.Time(d.seconds)
        Duration.Open -> IntervalProjection.Goal.None
    }

    val windowLabel: String        get() = if (unit == MetricDisplay.Power) "3s ⌀ W" else "3s ⌀ PACE"
    val windowValue: String get() = when (unit) {
        MetricDisplay.Power -> if (metrics.recentWindowAvgWatts > 0) metrics.recentWindowAvgWatts.toString() else "—"
        // Converts speed to seconds per 500 m: 4.0 m/s gives 500 / 4 = 125.0 s, formatted in
        // tenths. Requiring positive speed avoids dividing by zero.
        MetricDisplay.Pace -> if (metrics.recentWindowSpeed > 0) PaceMath.formatTenths(500.0 / metrics.recentWindowSpeed) else "—"
    }

    /**
     * Recomputed on every read from the goal, the pace flag, elapsed seconds, interval metres, lap
     * average watts and the recent window speed and watts.
     */
    val projection: IntervalProjection.Result? get() = IntervalProjection.project(
        goal, unit == MetricDisplay.Pace,
        metrics.measuredIntervalSeconds, metrics.currentIntervalMeters,
        metrics.currentLapAvgWatts, metrics.recentWindowPowerSpeed, metrics.recentWindowAvgWatts)

    val projectionLabel: String get() = when (goal) {
        is IntervalProjection.Goal.Distance -> "EST FINISH"
        is IntervalProjection.Goal.Time -> if (unit == MetricDisplay.Pace) "EST FINAL PACE" else "EST AVG W"
        // Open intervals have no goal, so the label is empty.
        IntervalProjection.Goal.None -> ""
    }
    /**
     * A Distance result under a Time goal becomes a final pace: goal seconds × 500 / projected
     * metres. For example, 1200 s projecting 4800 m gives 125.0 s. Zero metres or a non-time goal
     * yields the dash.
     */
    val projectionValue: String get() = when (val p = projection) {
        is IntervalProjection.Result.FinishTime -> LiveFormat.hms(p.seconds)
        is IntervalProjection.Result.AvgWatts -> p.watts.toString()
        is IntervalProjection.Result.Distance ->
            (goal as? IntervalProjection.Goal.Time)?.seconds?.takeIf { p.meters > 0 }?.let { PaceMath.formatTenths(it * 500.0 / p.meters) } ?: "—"
        null -> "—"
    }

    val avgTargetLabel: String        get() = if (unit == MetricDisplay.Power) "⌀ POWER" else "⌀ PACE"
    val avgTargetValue: String get() = average.text(unit)

    // MARK: - Slide metrics / status

    val liveHR: String get() = LiveFormat.metric(metrics.liveHeartRate)
    val avgHR: String get() = LiveFormat.metric(metrics.lapAvgHR)
    val avgSR: String get() = LiveFormat.metric(metrics.lapAvgStrokeRate)
    /**
     * Rounded half away from zero, so 1234.5 becomes 1235.
     */
    val distanceMetres: Int get() = Rounding.halfAwayFromZeroToInt(metrics.currentIntervalMeters)

    /**
     * Clamps progress into 0..1, so -0.2 shows as 0 and 1.3 as 1.
     */
    val displayProgress: Double get() = min(max(state.progressInCurrent, 0.0), 1.0)

    // MARK: - Target diff

    class Diff(val text: String, val state: TargetDiff)

    val diff: Diff?
        get() { return when (unit) {
            MetricDisplay.Power -> {
                // Returns no diff when there is no target or no positive lap watts.
                val target = interval.target?.displayWatts(state.pb5kSeconds) ?: return null
                if (metrics.currentLapAvgWatts <= 0) return null
                val delta = metrics.currentLapAvgWatts - target
                // 210 W against 200 gives "▲ +10", 200 gives "▲ 0" and 190 gives "▼ -10". The plus
                // sign appears only for positive deltas.
                val text = "${if (delta < 0) "▼" else "▲"} ${if (delta > 0) "+" else ""}$delta"
                Diff(text, TargetDiff.of(delta.toDouble(), 1.0))
            }
            MetricDisplay.Pace -> {
                val cur = metrics.avgPaceInIntervalSecondsPer500m
                // A missing target becomes 0.0, which the next check turns into null.
                val tgt = interval.target?.displayPace500(state.pb5kSeconds) ?: 0.0
                if (cur <= 0 || tgt <= 0) return null
                val delta = cur - tgt
                // Lower pace seconds means faster, so a delta of zero or below shows the down
                // arrow. The absolute value is shown to one decimal, and Locale.ROOT keeps a dot
                // separator: 118.3 against 120.0 gives "▼ 1.7s".
                val text = "${if (delta <= 0) "▼" else "▲"} ${"%.1f".format(Locale.ROOT, abs(delta))}s"
                // The delta is negated so that faster than target comes out positive, matching the
                // power branch, where above target is positive.
                Diff(text, TargetDiff.of(-delta, 0.05))
            }
        } }
}
