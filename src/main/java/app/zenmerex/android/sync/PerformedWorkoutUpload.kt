/*
 * Defines the serialized upload body for a finished workout run, built from a domain PerformedRun
 * through the factory below. Four properties get snake_case keys, and the id and both instants go
 * through the project's own serializers.
 */
package app.zenmerex.android.sync

import app.zenmerex.android.domain.PerformedRun
import app.zenmerex.android.domain.SegmentRole
import app.zenmerex.android.domain.SessionTimestampSerializer
import app.zenmerex.android.domain.UUIDSerializer
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Upload payload for a performed workout. The optional effort ratio and segment roles are
 * omitted from the output while they are null.
 */
@Serializable
data class PerformedWorkoutUpload(
    @Serializable(with = UUIDSerializer::class)
    @SerialName("template_id")
    val templateId: UUID,
    val title: String,
    @Serializable(with = SessionTimestampSerializer::class)
    @SerialName("started_at")
    val startedAt: Instant,
    @Serializable(with = SessionTimestampSerializer::class)
    @SerialName("ended_at")
    val endedAt: Instant,
    val completion: Double,
    @SerialName("effort_ratio")
    val effortRatio: Double? = null,
    val roles: List<SegmentRole>? = null,
) {
    companion object {
        /**
         * Copies every PerformedRun field one to one, with no validation or range check on
         * completion or on the end time versus the start time. A null effortRatio or roles passes
         * through unchanged.
         */
        fun of(run: PerformedRun): PerformedWorkoutUpload = PerformedWorkoutUpload(
            templateId = run.templateId,
            title = run.title,
            startedAt = run.startedAt,
            endedAt = run.endedAt,
            completion = run.completion,
            effortRatio = run.effortRatio,
            roles = run.roles,
        )
    }
}
