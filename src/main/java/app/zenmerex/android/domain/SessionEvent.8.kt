package app.zenmerex.android.domain

import kotlinx.serialization.Serializable

/*
 * SessionEvent and its nested SplitInterval data type, which holds the
 * timing, distance and heart-rate figures of one interval split.
 */
@Serializable(with = SessionEventSerializer::class)
sealed interface SessionEvent {

    /**
     * Every property has a default, so kotlinx decoding fills absent fields with zero or null
     * instead of failing; stroke-rate, calorie and heart-rate figures stay null when missing.
     */
    @Serializable
    data class SplitInterval(
        val elapsedSeconds: Double = 0.0,
        val distanceMeters: Double = 0.0,
        val splitTimeSeconds: Double = 0.0,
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
        val intervalHeartRateEnd: Int? = null
    ) : SessionEvent

}
