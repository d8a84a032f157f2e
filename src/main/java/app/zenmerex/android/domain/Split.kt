package app.zenmerex.android.domain

import java.time.Instant

data class Split(
    val index: Int,
    val distanceMeters: Double,
    val durationSeconds: Double,
    val paceSecondsPer500m: Double,
    val watts: Int,
    val strokeRate: Int,
    val avgHR: Int,
    val restSeconds: Double?,
    /** Distance covered during this recovery. */
    val restDistanceMeters: Double = 0.0,
    /** Recovery-window averages; zero when not set. */
    val restHR: Int = 0,
    val restWatts: Int = 0,
    val restStrokeRate: Int = 0,
    /** Wall-clock start of the split, when known. */
    val startedAt: Instant? = null,
) {
    val restPace: Double?
        get() {
            val rest = restSeconds
            // Null without a timed recovery or recovery distance, which also avoids dividing by
            // zero.
            if (rest == null || rest <= 0 || restDistanceMeters <= 0) return null
            // 60 s over 150 m gives 200 s per 500 m.
            return rest / restDistanceMeters * 500.0
        }
}
