/*
 * Pairs a workout id with an optional score, serialized through kotlinx.serialization.
 */
package app.zenmerex.android.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Score defaults to null, so input without a score still decodes.
 */
@Serializable
data class SessionAttemptRef(
    @SerialName("workout_id") val workoutId: String,
    val score: Int? = null,
)
