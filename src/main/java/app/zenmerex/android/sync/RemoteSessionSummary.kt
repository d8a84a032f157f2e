package app.zenmerex.android.sync

import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.InstantSerializer
import app.zenmerex.android.domain.UUIDSerializer
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Summary of a session as exchanged with the sync backend. Only [id] and
 * [startedAt] are required; everything else falls back to a default when absent.
 */
@Serializable
data class RemoteSessionSummary(
    @Serializable(with = UUIDSerializer::class)
    @SerialName("id") val id: UUID,
    @Serializable(with = InstantSerializer::class)
    @SerialName("started_at") val startedAt: Instant,
    @Serializable(with = InstantSerializer::class)
    @SerialName("ended_at") val endedAt: Instant? = null,
    @SerialName("template_title") val templateTitle: String? = null,
    @SerialName("distance_meters") val distanceMeters: Double = 0.0,
    @SerialName("elapsed_seconds") val elapsedSeconds: Double = 0.0,
    @SerialName("avg_hr_bpm") val avgHrBpm: Int? = null,
    @SerialName("avg_power_watts") val avgPowerWatts: Int? = null,
    @SerialName("is_pb") val isPb: Boolean? = null,
    @SerialName("erg_type") val ergType: ErgType? = null,
    val timezone: String? = null,
    val attempts: List<SessionAttemptRef>? = null,
)
