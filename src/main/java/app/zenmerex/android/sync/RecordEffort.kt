package app.zenmerex.android.sync

import app.zenmerex.android.domain.InstantSerializer
import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A record effort, serialized with snake_case field names. */
@Serializable
data class RecordEffort(
    val id: String,
    @SerialName("session_id") val sessionId: String,
    @SerialName("started_at") @Serializable(with = InstantSerializer::class)
    val startedAt: Instant? = null,
    val timezone: String? = null,
    val value: Double,
    val pace: Double? = null,
    val watts: Int = 0,
    val source: String = "piece",
    @SerialName("session_title") val sessionTitle: String? = null,
    val cold: Boolean? = null,
    @SerialName("piece_id") val pieceId: String? = null,
)
