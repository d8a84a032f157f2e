package app.zenmerex.android.domain

import kotlinx.serialization.Serializable

/**
 * Encoding of the interface goes through SessionEventSerializer, not the default sealed handling.
 * Every subtype field has a default, so missing fields decode to it. Adding a subtype makes
 * strippedOfHeartRate's exhaustive when fail to compile until it gets a branch.
 */
@Serializable(with = SessionEventSerializer::class)
sealed interface SessionEvent {
    /** A heart-rate sample. */
    @Serializable
    data class HeartRateSample(val bpm: Int = 0) : SessionEvent

    /** A split interval. Distances in meters, times in seconds. */
    @Serializable
    data class SplitInterval(
        val elapsedSeconds: Double = 0.0,
        val distanceMeters: Double = 0.0,
        val splitTimeSeconds: Double = 0.0,          // duration of this split, in seconds
        val splitDistanceMeters: Int = 0,
        val intervalRestSeconds: Int = 0,
        val intervalRestDistanceMeters: Int = 0,
        val splitType: Int = 0,
        val splitNumber: Int = 0,
        val intervalStrokeRate: Int? = null,
        val intervalHeartRate: Int? = null,
        val intervalCalories: Int? = null,
        val intervalHeartRateMin: Int? = null,
        val intervalHeartRateMax: Int? = null,
        val intervalHeartRateEnd: Int? = null,
    ) : SessionEvent

    /** Returns this event with any heart-rate info stripped. */
    fun strippedOfHeartRate(): SessionEvent = when (this) {
        is HeartRateSample -> this
        is SplitInterval -> copy(
            intervalHeartRate = null, intervalHeartRateMin = null,
            intervalHeartRateMax = null, intervalHeartRateEnd = null,
        )
    }
}
