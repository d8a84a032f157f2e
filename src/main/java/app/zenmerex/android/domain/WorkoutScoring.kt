package app.zenmerex.android.domain

object WorkoutScoring {
    /** The metric a workout is ranked by, with its raw value. */
    enum class Metric(val raw: String) {
        Time("time"),
        Distance("distance"),
        AverageWatts("averageWatts")
    }

    /**
     * A single fixed-distance main work interval scores by time, a single fixed-time one by distance;
     * anything else falls back to average watts.
     */
    fun metric(template: WorkoutTemplate): Metric = metric(template.flattenedIntervals())

    /** Same rule, computed over a prepared (leaf) interval list. */
    fun metric(intervals: List<PreparedInterval>): Metric {
        val work = intervals.filter { it.kind == IntervalKind.Work && it.role == SegmentRole.Main }
        // No main work interval, or more than one, has no single target, so it falls back to
        // average watts.
        val main = work.singleOrNull() ?: return Metric.AverageWatts
        return when (main.duration) {
            is Duration.Distance -> Metric.Time
            is Duration.Time -> Metric.Distance
            // An open interval has no fixed target to score against.
            Duration.Open -> Metric.AverageWatts
        }
    }

    /**
     * The text comes from metric, so the description always matches the ranking metric.
     */
    fun shortDescription(template: WorkoutTemplate): String = when (metric(template)) {
        Metric.Time -> "scored by time"
        Metric.Distance -> "scored by distance"
        Metric.AverageWatts -> "scored by smart average watts"
    }
}
