/*
 * Holds one immutable snapshot of live workout figures for the current interval, its lap averages,
 * a free segment, rest-period display values and a recent window. Every field defaults to zero, so
 * a new instance with no arguments reads as having no data yet.
 */
package app.zenmerex.android.ui.live

/**
 * Paces are seconds per 500 m, distances are meters, and watts and heart rates are whole numbers.
 */
data class LiveMetrics(
    val smoothedIntervalElapsedSeconds: Double = 0.0,
    val measuredIntervalSeconds: Double = 0.0,
    val currentIntervalMeters: Double = 0.0,
    val restMeters: Double = 0.0,
    val currentLapAvgWatts: Int = 0,
    val avgPaceInIntervalSecondsPer500m: Double = 0.0,
    val liveHeartRate: Int = 0,
    val lapAvgHR: Int = 0,
    val lapAvgStrokeRate: Int = 0,
    val freeSegmentAvgWatts: Int = 0,
    val freeSegmentMeters: Double = 0.0,
    val freeSegmentSeconds: Double = 0.0,
    val freeSegmentDisplaySeconds: Double = 0.0,
    val freeSegmentAvgPaceSecondsPer500m: Double = 0.0,
    val restDisplayCurrentWatts: Int = 0,
    val restDisplayAvgWatts: Int = 0,
    val restDisplayCurrentPaceSecondsPer500m: Double = 0.0,
    val restDisplayAvgPaceSecondsPer500m: Double = 0.0,
    val recentWindowSpeed: Double = 0.0,
    val recentWindowAvgWatts: Int = 0,
    val recentWindowPowerSpeed: Double = 0.0,
)
