/*
 * Holds a decoded schedule-update preview as a kotlinx.serialization model. The top-level flag,
 * optional reason and two lists each have defaults, so JSON that omits them still decodes. Nested
 * entries pair new and previous open and close times for one workout.
 */
package app.zenmerex.android.sync

import app.zenmerex.android.domain.InstantSerializer
import app.zenmerex.android.domain.UUIDSerializer
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Preview of a schedule update: whether it is allowed, and which workouts would change.
 */
@Serializable
data class SchedulePreview(
    val allowed: Boolean,
    val reason: String? = null,
    val changes: List<Change> = emptyList(),
    val drops: List<String> = emptyList(),
) {
    /**
     * Only workoutId and title must be present, and all other fields decode to null when absent.
     * The ID and times go through the custom UUID and Instant serializers, and SerialName maps
     * them to snake_case keys.
     */
    @Serializable
    data class Change(
        @Serializable(with = UUIDSerializer::class)
        @SerialName("workout_id") val workoutId: UUID,
        val title: String,
        val position: Int? = null,
        @Serializable(with = InstantSerializer::class)
        @SerialName("opens_at") val opensAt: Instant? = null,
        @Serializable(with = InstantSerializer::class)
        @SerialName("closes_at") val closesAt: Instant? = null,
        @Serializable(with = InstantSerializer::class)
        @SerialName("was_opens_at") val wasOpensAt: Instant? = null,
        @Serializable(with = InstantSerializer::class)
        @SerialName("was_closes_at") val wasClosesAt: Instant? = null,
    )
}
