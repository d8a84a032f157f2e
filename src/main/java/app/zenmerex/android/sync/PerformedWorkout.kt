/*
 * Holds a finished workout in its serialized sync form and turns it into the domain PerformedRun,
 * copying every field across.
 */
package app.zenmerex.android.sync

import app.zenmerex.android.domain.InstantSerializer
import app.zenmerex.android.domain.PerformedRun
import app.zenmerex.android.domain.SegmentRole
import app.zenmerex.android.domain.UUIDSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import java.time.Instant
import java.util.UUID

/**
 * The SerialName keys are snake_case, and UUID and Instant values use custom serializers;
 * effortRatio and roles default to null, so payloads without those keys still decode.
 */
@Serializable
data class PerformedWorkout(
    @SerialName("template_id")
    @Serializable(with = UUIDSerializer::class)
    val templateId: UUID,
    val title: String,
    @SerialName("started_at")
    @Serializable(with = InstantSerializer::class)
    val startedAt: Instant,
    @SerialName("ended_at")
    @Serializable(with = InstantSerializer::class)
    val endedAt: Instant,
    val completion: Double,
    @SerialName("effort_ratio")
    val effortRatio: Double? = null,
    val roles: List<SegmentRole>? = null,
) {
    /**
     * Passes all seven fields through unchanged, nulls included, so no conversion or defaulting
     * happens here.
     */
    fun asRun(): PerformedRun = PerformedRun(
        templateId = templateId,
        title = title,
        startedAt = startedAt,
        endedAt = endedAt,
        completion = completion,
        effortRatio = effortRatio,
        roles = roles,
    )
}
