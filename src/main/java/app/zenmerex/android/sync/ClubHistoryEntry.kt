package app.zenmerex.android.sync

import app.zenmerex.android.domain.InstantSerializer
import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One entry of the club change history. */
@Serializable
data class ClubHistoryEntry(
    @Serializable(with = InstantSerializer::class) val at: Instant,
    @SerialName("actor_name") val actorName: String,
    @SerialName("actor_role") val actorRole: String = "club",
    val action: String,
    val summary: String,
)
