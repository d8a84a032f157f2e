/*
 * Models the events of a rowing session as a sealed family of serializable data classes, each with
 * a default for every field, so any event can be built from a partial set of values. The one
 * shared method, strippedOfHeartRate, maps an event to a copy without heart-rate data. A pure
 * HeartRateSample becomes null, nullable heart-rate fields are set to null, and non-null ones are
 * set to 0. Because the interface is sealed, the when inside it must cover every subtype, so a new
 * event class will not compile until it gets a branch there.
 */
package app.zenmerex.android.domain

import kotlinx.serialization.Serializable

/**
 * Serialization of the whole hierarchy goes through SessionEventSerializer rather than the
 * plugin's default handling of sealed classes, so any change to the subtypes must be matched in
 * that serializer.
 */
@Serializable(with = SessionEventSerializer::class)
sealed interface SessionEvent {
    // Returns the event without heart-rate values; pure heart-rate samples are dropped entirely.
    fun strippedOfHeartRate(): SessionEvent? = when (this) {
        is HeartRateSample -> null
        is AdditionalStatus1 -> copy(heartRate = null)
        is SplitInterval -> copy(
            intervalHeartRate = null,
            intervalHeartRateMin = null,
            intervalHeartRateMax = null,
            intervalHeartRateEnd = null,
        )
        is AdditionalSplitInterval -> copy(workHeartRate = null, restHeartRate = null)
        is EndOfWorkout -> copy(
            averageHeartRate = 0,
            minHeartRate = 0,
            maxHeartRate = 0,
            endingHeartRate = 0,
            recoveryHeartRate = null,
        )
        is GeneralStatus, is StrokeData, is AdditionalStrokeData -> this
    }

    /**
     * The empty companion gives SessionEvent.Companion a receiver that extension functions can be
     * declared on.
     */
    public companion object {}

    /**
     * Stripping sets only workHeartRate and restHeartRate to null, and ergMachineType is kept as
     * it stands. For example, an event with workHeartRate 150 and restHeartRate 120 comes back
     * with both null and every other field unchanged.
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

    /**
     * This class holds no heart-rate field, so strippedOfHeartRate returns the same instance.
     */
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
     * The four summary heart-rate fields are non-null, so stripping sets them to 0, which equals
     * their default; only recoveryHeartRate can become null. For example, average 140 and max 172
     * both read 0 after stripping. The log date and time are kept as raw Int values and are not
     * decoded here.
     */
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

    /**
     * The state and type fields are stored as raw Int codes with no mapping in this file. The
     * class has no heart-rate data, so stripping returns it unchanged.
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

    /**
     * The drive forces are in pounds while the lengths are in meters. Stripping returns this event
     * unchanged.
     */
    @Serializable
    public data class StrokeData(
        public val elapsedSeconds: Double = 0.0,
        public val distanceMeters: Double = 0.0,
        public val driveLengthMeters: Double = 0.0,
        public val driveTimeSeconds: Double = 0.0,
        public val recoveryTimeSeconds: Double = 0.0,
        public val strokeDistanceMeters: Double = 0.0,
        public val peakDriveForceLbs: Double = 0.0,
        public val averageDriveForceLbs: Double = 0.0,
        public val workPerStrokeJoules: Double = 0.0,
        public val strokeCount: Int = 0,
    ) : SessionEvent
}
