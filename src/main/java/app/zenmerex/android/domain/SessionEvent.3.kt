package app.zenmerex.android.domain

import kotlinx.serialization.Serializable

/**
 * One thing that happened during a session, reported by the ergometer.
 */
@Serializable(with = SessionEventSerializer::class)
sealed interface SessionEvent {

    /**
     * Rowing telemetry figures.
     *
     * @property elapsedSeconds Running clock for the workout.
     * @property speedMetersPerSecond Speed in m/s.
     * @property strokeRate Strokes per minute.
     * @property heartRate Most recent heart rate reading, or null when none
     *           is known.
     * @property currentPaceSecondsPer500m Instantaneous pace.
     * @property averagePaceSecondsPer500m Average pace.
     */
    @Serializable
    data class AdditionalStatus1(
        val elapsedSeconds: Double = 0.0,
        val speedMetersPerSecond: Double = 0.0,
        val strokeRate: Int = 0,
        val heartRate: Int? = null,
        val currentPaceSecondsPer500m: Double = 0.0,
        val averagePaceSecondsPer500m: Double = 0.0,
        val restDistanceMeters: Int = 0,
        val restSeconds: Double = 0.0,
        val machineType: Int = 0,
    ) : SessionEvent

}
