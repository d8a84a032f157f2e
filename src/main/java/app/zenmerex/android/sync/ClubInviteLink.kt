package app.zenmerex.android.sync

import app.zenmerex.android.domain.UUIDSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import java.util.UUID

/**
 * Club invite link as received from the server. Only `state` is required;
 * the other fields fall back to their defaults when absent.
 */
@Serializable
data class ClubInviteLink(
    val state: String,
    @SerialName("club_id") @Serializable(with = UUIDSerializer::class) val clubId: UUID? = null,
    @SerialName("club_name") val clubName: String? = null,
    @SerialName("inviter_name") val inviterName: String? = null,
    @SerialName("already_a_member") val alreadyAMember: Boolean = false,
)
