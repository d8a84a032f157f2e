package app.zenmerex.android.sync

import app.zenmerex.android.domain.InstantSerializer
import app.zenmerex.android.domain.UUIDSerializer
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One pending request to join a club, as an admin sees it. */
@Serializable
data class JoinRequest(
    @Serializable(with = UUIDSerializer::class) val id: UUID,
    val name: String,
    val message: String? = null,
    @SerialName("asked_at") @Serializable(with = InstantSerializer::class) val askedAt: Instant? = null,
)
