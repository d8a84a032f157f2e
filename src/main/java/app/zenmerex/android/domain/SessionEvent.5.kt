package app.zenmerex.android.domain

import kotlinx.serialization.Serializable

/**
 * Encoding and decoding go through SessionEventSerializer, not the generated sealed-class
 * serializer.
 */
@Serializable(with = SessionEventSerializer::class)
sealed interface SessionEvent {
    /**
     * Default returns the same instance; EndOfWorkout does not override it, so its heart-rate
     * fields pass through unchanged.
     */
    fun strippedOfHeartRate(): SessionEvent = this

    @Serializable
    data class EndOfWorkout(
        val logEntryDateRaw: Int = 0,
        val logEntryTimeRaw: Int = 0,
        val elapsedSeconds: Double = 0.0,
        val distanceMeters: Double = 0.0,
        val averageStrokeRate: Int = 0,
        val endingHeartRate: Int = 0,
        val averageHeartRate: Int = 0,
        val minHeartRate: Int = 0,
        val maxHeartRate: Int = 0,
        val dragFactorAverage: Int = 0,
        val recoveryHeartRate: Int? = null,
        val workoutType: Int = 0,
        val averagePaceSecondsPer500m: Double = 0.0,
    ) : SessionEvent
}
