package app.zenmerex.android.sync

import app.zenmerex.android.domain.UUIDSerializer
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/// One member of a club.
///
/// `is_owner` and `is_me` default to false when absent from the payload.
@Serializable
data class ClubMember(
    @Serializable(with = UUIDSerializer::class)
    @SerialName("user_id") val userId: UUID,
    val username: String,
    val role: String,
    @SerialName("is_owner") val isOwner: Boolean = false,
    @SerialName("is_me") val isMe: Boolean = false,
)
