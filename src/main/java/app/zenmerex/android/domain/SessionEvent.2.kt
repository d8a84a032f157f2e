package app.zenmerex.android.domain

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * SessionEvent values go through SessionEventSerializer, not the generated sealed-class
 * serializer.
 */
@Serializable(with = SessionEventSerializer::class)
sealed interface SessionEvent {
    /**
     * Opt-in is required by the experimental JsonNames; every field has a default, so JSON lacking
     * any key still decodes.
     */
    @OptIn(ExperimentalSerializationApi::class)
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
        // Also read from JSON under the key "splitType".
        @JsonNames("splitType") val splitAvgDragFactor: Int = 0,
        val splitNumber: Int = 0,
        val ergMachineType: Int? = null,
    ) : SessionEvent
}
