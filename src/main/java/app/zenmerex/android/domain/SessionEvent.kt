package app.zenmerex.android.domain

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * Sealed, so the when in strippedOfHeartRate must name every subtype; adding a subtype fails
 * compilation until it is handled there.
 */
@Serializable(with = SessionEventSerializer::class)
sealed interface SessionEvent {
    // Returns the event without heart-rate values; pure heart-rate samples are dropped entirely.
    fun strippedOfHeartRate(): SessionEvent? = when (this) {
        is HeartRateSample -> null
        is AdditionalStatus1 -> copy(heartRate = null)
        is SplitInterval -> copy(
            workHeartRate = null,
            restHeartRate = null,
            avgHeartRate = null,
            maxHeartRate = null,
        )
        is AdditionalSplitInterval -> copy(workHeartRate = null, restHeartRate = null)
        is EndOfWorkout -> copy(
            avgHeartRate = 0,
            minHeartRate = 0,
            maxHeartRate = 0,
            endingHeartRate = 0,
            restHeartRate = null,
        )
        is GeneralStatus, is StrokeData, is AdditionalStrokeData -> this
    }

    companion object {
        /**
         * Under the usual serializer() name, SessionEvent.serializer() returns the custom
         * SessionEventSerializer.
         */
        fun serializer(): KSerializer<SessionEvent> = SessionEventSerializer
    }

    /**
     * Every field has a default, so decoding tolerates absent fields; the heart rates are nullable
     * so stripping can clear them.
     */
    @Serializable
    data class AdditionalSplitInterval(
        val elapsedSeconds: Double = 0.0,
        val avgStrokeRate: Int = 0,
        val workHeartRate: Int? = null,
        val restHeartRate: Int? = null,
        val avgPaceSecondsPer500m: Double = 0.0,
        val totalCalories: Int = 0,
        val avgCaloriesPerHour: Int = 0,
        val avgSpeedMetersPerSecond: Double = 0.0,
        val avgPowerWatts: Int = 0,
        val splitAvgDragFactor: Int = 0,
        val splitNumber: Int = 0,
        val ergMachineType: Int? = null,
    ) : SessionEvent
}
