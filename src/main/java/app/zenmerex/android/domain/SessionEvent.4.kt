package app.zenmerex.android.domain

import kotlinx.serialization.Serializable

/**
 * The sealed hierarchy is encoded through SessionEventSerializer.
 */
@Serializable(with = SessionEventSerializer::class)
sealed interface SessionEvent {
    /**
     * Default returns the same instance; neither subtype here overrides it, so EndOfWorkout keeps
     * its heart-rate fields.
     */
    fun strippedOfHeartRate(): SessionEvent = this

    @Serializable
    data class AdditionalStrokeData(
        val elapsedSeconds: Double = 0.0,
        val strokePowerWatts: Int = 0,
        val strokeCaloriesPerHour: Int = 0,
        val strokeCount: Int = 0,
        val projectedWorkTimeSeconds: Int = 0,
        val projectedWorkDistanceMeters: Int = 0,
    ) : SessionEvent

    /**
     * Plain class rather than data class, so equality is by identity and no copy or componentN
     * functions are generated.
     */
    @Serializable
    class EndOfWorkout(
        private val logEntryDateRaw: Int = 0,
        private val logEntryTimeRaw: Int = 0,
        val elapsedSeconds: Double = 0.0,
        val distanceMeters: Double = 0.0,
        val averageStrokeRate: Int = 0,
        private val endingHeartRate: Int = 0,
        private val averageHeartRate: Int = 0,
        private val minHeartRate: Int = 0,
        private val maxHeartRate: Int = 0,
        private val dragFactorAverage: Int = 0,
        private val recoveryHeartRate: Int? = null,
        private val workoutType: Int = 0,
        val averagePaceSecondsPer500m: Double = 0.0,
    ) : SessionEvent
}
