package app.zenmerex.android.domain

/**
 * Pure mid-row target projection: from the current elapsed time, distance and
 * window speed, projects the finish time (distance goal), the final distance
 * (time goal, pace display) or the final average watts (time goal).
 */
object IntervalProjection {
    sealed class Goal {
        data class Distance(val meters: Int) : Goal()
        data class Time(val seconds: Int) : Goal()
        data object None : Goal()
    }

    sealed class Result {
        data class Distance(val meters: Double) : Result()
        data class AvgWatts(val watts: Int) : Result()
        data class FinishTime(val seconds: Double) : Result()
    }

    fun project(
        goal: Goal,
        paceDisplay: Boolean,
        elapsed: Double,
        meters: Double,
        avgWatts: Int,
        windowSpeed: Double,
        windowWatts: Int = 0,
    ): Result? {
        // The negated comparison also rejects a NaN speed.
        if (!(windowSpeed > 0.0) || elapsed < 0.0) return null
        return when (goal) {
            is Goal.Distance -> {
                val remaining = goal.meters - meters
                // Returns null if the goal distance is already reached.
                if (remaining <= 0) return null
                // For example, 1200 m at 240 s with a 2000 m goal at 4 m/s gives 240 + 800/4 = 440
                // s.
                val seconds = elapsed + remaining / windowSpeed
                if (!seconds.isFinite() || seconds >= maxHorizonSeconds) null else Result.FinishTime(seconds)
            }
            is Goal.Time -> {
                val target = goal.seconds.toDouble()
                val remaining = target - elapsed
                if (target <= 0 || remaining <= 0) return null
                if (paceDisplay) {
                    Result.Distance(meters + windowSpeed * remaining)
                } else {
                    val remainingWatts =
                        if (windowWatts > 0) windowWatts.toDouble() else PowerMath.avgWattsFromSpeed(windowSpeed).toDouble()
                    // This is a time-weighted average. For example, 300 W over 600 s, then 250 W
                    // over the remaining 600 s of 1200, gives 275 W.
                    val projected = (avgWatts * elapsed + remainingWatts * remaining) / target
                    Result.AvgWatts(Rounding.halfAwayFromZeroToInt(projected))
                }
            }
            is Goal.None -> null
        }
    }

    /** Projected finish times at or beyond this horizon are discarded. */
    const val maxHorizonSeconds = 24.0 * 60 * 60
}
