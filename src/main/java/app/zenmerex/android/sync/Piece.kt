/*
 * Holds one kotlinx.serialization record whose snake_case JSON keys map to camelCase properties
 * through @SerialName, with the start time decoded by InstantSerializer.
 */
package app.zenmerex.android.sync

import app.zenmerex.android.domain.InstantSerializer
import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only properties defaulting to null may be missing from the input. Any other absent key, such as
 * "class_key" or "watts", makes decoding fail.
 */
@Serializable
data class Piece(
    val id: String,
    @SerialName("session_id") val sessionId: String,
    @Serializable(with = InstantSerializer::class)
    @SerialName("started_at") val startedAt: Instant? = null,
    val timezone: String? = null,
    @SerialName("class_key") val classKey: String,
    val position: Int,
    @SerialName("set_size") val setSize: Int,
    @SerialName("rest_before_s") val restBeforeS: Double,
    val role: String,
    @SerialName("distance_m") val distanceM: Double,
    @SerialName("duration_s") val durationS: Double,
    val pace: Double? = null,
    val watts: Int,
    val spm: Int? = null,
    val hr: Int? = null,
    @SerialName("has_strokes") val hasStrokes: Boolean,
    val context: String,
    @SerialName("shape_reps") val shapeReps: Int? = null,
)
