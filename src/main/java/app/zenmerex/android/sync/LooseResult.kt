/*
 * Holds one logbook result decoded from snake_case JSON keys, where only logbookId and date must
 * be present.
 */
package app.zenmerex.android.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When keys are missing, decoding still succeeds with zero distance and time, null ergType, state
 * "new" and importable false.
 */
@Serializable
data class LooseResult(
    @SerialName("logbook_id") val logbookId: Int,
    val date: String,
    @SerialName("distance_meters") val distanceMeters: Double = 0.0,
    @SerialName("elapsed_seconds") val elapsedSeconds: Double = 0.0,
    @SerialName("erg_type") val ergType: String? = null,
    val state: String = "new",
    val importable: Boolean = false,
)
