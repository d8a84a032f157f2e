package app.zenmerex.android.domain

import kotlin.ranges.coerceIn

/**
 * Continuous run progress across whole intervals plus a fractional part of the current one, by PLANNED
 * work time (distance converted via the interval's displayed pace per 500 m). Non-work and open
 * intervals weigh nothing.
 */
object RunCompletion {
    const val defaultPacePer500 = 120.0

    fun fraction(intervals: List<PreparedInterval>, currentIndex: Int, progressInCurrent: Double, pb5kSeconds: Int?): Double {
        val plan = intervals.map { plannedSeconds(it, pb5kSeconds) }
        val total = plan.sum()
        // A plan with only rest or open intervals weighs nothing, so report 0 instead of dividing
        // by zero.
        if (total <= 0) return 0.0
        var done = 0.0
        plan.forEachIndexed { i, t ->
            if (i < currentIndex) done += t
            else if (i == currentIndex) done += progressInCurrent.coerceIn(0.0, 1.0) * t
        }
        // Capped at 1.0 in case currentIndex runs past the end of the plan.
        return minOf(1.0, done / total)
    }

    private fun plannedSeconds(interval: PreparedInterval, pb5kSeconds: Int?): Double {
        if (interval.kind != IntervalKind.Work) return 0.0
        return when (val d = interval.duration) {
            is Duration.Time -> d.seconds.toDouble()
            is Duration.Distance -> (d.meters / 500.0) * pacePer500(interval, pb5kSeconds)
            is Duration.Open -> 0.0
        }
    }

    private fun pacePer500(interval: PreparedInterval, pb5kSeconds: Int?): Double {
        interval.target?.displayPace500(pb5kSeconds)?.let { return it }
        // A 5k time divided by 10 is its pace per 500 m: 1200 s gives 120 s.
        if (pb5kSeconds != null && pb5kSeconds > 0) return pb5kSeconds.toDouble() / 10.0
        return defaultPacePer500
    }
}
