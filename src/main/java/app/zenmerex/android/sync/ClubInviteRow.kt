package app.zenmerex.android.sync

import app.zenmerex.android.domain.InstantSerializer
import app.zenmerex.android.domain.UUIDSerializer
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One invite in a club's invite list; `state` is open, redeemed, revoked or expired. */
@Serializable
data class ClubInviteRow(
    @Serializable(with = UUIDSerializer::class) val id: UUID,
    val token: String,
    val state: String,
    @SerialName("intended_name") val intendedName: String? = null,
    @SerialName("intended_email") val intendedEmail: String? = null,
    @SerialName("redeemed_by") val redeemedBy: String? = null,
    @SerialName("expires_at") @Serializable(with = InstantSerializer::class) val expiresAt: Instant? = null,
    val url: String? = null,
)
