package app.zenmerex.android.domain

import kotlinx.serialization.Serializable

/**
 * Encoding goes through SessionEventSerializer rather than the default sealed-class discriminator.
 */
@Serializable(with = SessionEventSerializer::class)
public sealed interface SessionEvent {
    public companion object {}

    /**
     * Every field defaults to zero, so StrokeData can be built from any subset of its values.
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
