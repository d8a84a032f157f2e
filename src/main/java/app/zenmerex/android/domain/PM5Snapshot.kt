package app.zenmerex.android.domain

/**
 * Per-poll telemetry snapshot.
 * Pure data: the events of one poll cycle (general status, additional
 * status and stroke-power data) folded into a single value. No field
 * accumulates across polls.
 */
data class PM5Snapshot(
    val elapsedSeconds: Double = 0.0,
    val distanceMeters: Double = 0.0,
    /** Stroke-power watts observed this cycle; 0 = none. */
    val watts: Int = 0,
    /** Heart rate this cycle; null when not received. */
    val heartRateBpm: Int? = null,
) {
    companion object {
        /**
         * Only general status is required. Missing stroke data gives 0 watts and missing
         * additional status gives a null heart rate, so earlier polls never fill gaps.
         */
        fun of(
            general: SessionEvent.GeneralStatus,
            additionalStroke: SessionEvent.AdditionalStrokeData? = null,
            additionalStatus: SessionEvent.AdditionalStatus1? = null,
        ): PM5Snapshot = PM5Snapshot(
            elapsedSeconds = general.elapsedSeconds,
            distanceMeters = general.distanceMeters,
            watts = additionalStroke?.strokePowerWatts ?: 0,
            heartRateBpm = additionalStatus?.heartRate,
        )
    }
}
