/*
 * Holds a serializable record of one imported session whose JSON keys are snake_case names and
 * whose start instant is encoded through InstantSerializer; the companion factory is the bridge
 * from an import result.
 */
package app.zenmerex.android.sync

import app.zenmerex.android.domain.InstantSerializer
import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Summary of one imported session (start time, duration and distance),
 * built from an [ErgZoneImport.Result].
 */
@Serializable
data class ImportHistoryEntry(
    @Serializable(with = InstantSerializer::class)
    @SerialName("started_at")
    val startedAt: Instant,
    @SerialName("duration_seconds")
    val durationSeconds: Int,
    @SerialName("distance_meters")
    val distanceMeters: Int,
) {

    companion object {
        /**
         * Passes the three values across unchanged, with no conversion or checks, so units and
         * ranges are whatever the Result carries.
         */
        fun of(result: ErgZoneImport.Result) = ImportHistoryEntry(
            startedAt = result.startedAt,
            durationSeconds = result.durationSeconds,
            distanceMeters = result.distanceMeters,
        )
    }

}
