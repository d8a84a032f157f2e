package app.zenmerex.android.sync

import app.zenmerex.android.domain.PerformedRun
import app.zenmerex.android.domain.Recording
import app.zenmerex.android.domain.Session
import app.zenmerex.android.domain.SessionSplits
import app.zenmerex.android.domain.SessionTimestampSerializer
import app.zenmerex.android.domain.UUIDSerializer
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Upload payload for a session, serialized with snake_case keys. `recording` carries the
 * full per-sample timeline inline.
 */
@Serializable
data class SessionUpload(
    @Serializable(UUIDSerializer::class) val id: UUID,
    @SerialName("started_at") @Serializable(SessionTimestampSerializer::class) val startedAt: Instant,
    @SerialName("ended_at") @Serializable(SessionTimestampSerializer::class) val endedAt: Instant? = null,
    val timezone: String? = null,
    @SerialName("template_id") @Serializable(UUIDSerializer::class) val templateId: UUID? = null,
    @SerialName("template_title_snapshot") val templateTitleSnapshot: String? = null,
    @SerialName("distance_meters") val distanceMeters: Double,
    @SerialName("elapsed_seconds") val elapsedSeconds: Double,
    @SerialName("avg_hr_bpm") val avgHrBpm: Int? = null,
    @SerialName("max_hr_bpm") val maxHrBpm: Int? = null,
    @SerialName("avg_power_watts") val avgPowerWatts: Int? = null,
    val calories: Int? = null,
    @SerialName("effort_ratio") val effortRatio: Double? = null,
    @SerialName("logbook_target") val logbookTarget: String? = null,
    @SerialName("performed_workouts") val performedWorkouts: List<PerformedWorkoutUpload> = emptyList(),
    val recording: Recording,
) {
    /**
     * Used when building an upload from a Session.
     */
    companion object {
        /**
         * The upload of a finished session and the workouts rowed in it. Without [heartRate] (no
         * consent) the heart-rate figures stay out and the recording is stripped of them.
         */
        fun of(
            session: Session,
            templateId: UUID?,
            templateTitle: String?,
            effortRatio: Double?,
            runs: List<PerformedRun>,
            logbookTarget: String?,
            heartRate: Boolean,
        ): SessionUpload {
            val stats = session.heartRateStats
            return SessionUpload(
                id = session.id,
                startedAt = session.startedAt,
                endedAt = session.endedAt,
                timezone = session.timeZoneIdentifier ?: ZoneId.systemDefault().id,
                templateId = templateId,
                templateTitleSnapshot = templateTitle,
                distanceMeters = session.totalMeters,
                elapsedSeconds = elapsedSecondsOf(session),
                avgHrBpm = stats.average.takeIf { heartRate },
                maxHrBpm = stats.maximum.takeIf { heartRate },
                avgPowerWatts = SessionSplits.avgPowerWatts(session.recording),
                calories = session.totalCalories ?: session.totalCaloriesFromStream,
                effortRatio = effortRatio,
                logbookTarget = logbookTarget,
                performedWorkouts = runs.map(PerformedWorkoutUpload::of),
                recording = if (heartRate) session.recording else session.recording.strippedOfHeartRate(),
            )
        }

        /**
         * Elapsed seconds for a session. Uses the session's own elapsedSeconds when set,
         * otherwise the span from start to end, otherwise the last sample time of the
         * recording, otherwise 0.
         */
        fun elapsedSecondsOf(session: Session): Double {
            // A stored value wins even when endedAt is also set, so the two may disagree.
            session.elapsedSeconds?.let { return it }
            // Millisecond precision keeps fractions: a start-to-end span of 1 min 30.25 s gives
            // 90250 / 1000.0 = 90.25. Anything below a millisecond is dropped.
            session.endedAt?.let { end ->
                return Duration.between(session.startedAt, end).toMillis() / 1000.0
            }
            // An empty sample timeline gives 0.0, so the upload always carries a number even when
            // nothing was recorded.
            return session.recording.samples.t.lastOrNull()?.toDouble() ?: 0.0
        }
    }
}
