package app.zenmerex.android.domain

import kotlinx.serialization.Serializable

@Serializable(with = SessionEventSerializer::class)
sealed interface SessionEvent {
    /** Returns this event without heart-rate data; by default the event itself. */
    fun strippedOfHeartRate(): SessionEvent = this

    /**
     * Keeps the default strippedOfHeartRate, so it returns itself unchanged. Every field has a
     * default, so fields absent from input decode as zero.
     */
    @Serializable
    data class GeneralStatus(
        val elapsedSeconds: Double = 0.0,
        val distanceMeters: Double = 0.0,
        val workoutType: Int = 0,
        val intervalType: Int = 0,
        val workoutState: Int = 0,
        val rowingState: Int = 0,
        val strokeState: Int = 0,
        val totalWorkDistanceMeters: Int = 0,
        val workoutDurationRaw: Int = 0,
        val workoutDurationType: Int = 0,
        val dragFactor: Int = 0,
    ) : SessionEvent
}
