package app.zenmerex.android.sync

import app.zenmerex.android.domain.UUIDSerializer
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Result of redeeming an invite: the club that was joined.
 */
@Serializable
data class InviteRedeemed(
    @SerialName("club_id") @Serializable(with = UUIDSerializer::class)
    val clubId: UUID,
    @SerialName("club_name") val clubName: String,
)
