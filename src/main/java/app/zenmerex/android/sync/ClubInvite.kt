/*
 * Serializable club invite with a token, a URL and an expiry instant.
 */
package app.zenmerex.android.sync

import app.zenmerex.android.domain.InstantSerializer
import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The expiry is stored under the name expires_at and converted through InstantSerializer.
 */
@Serializable
data class ClubInvite(
    val token: String,
    val url: String,
    @SerialName("expires_at") @Serializable(with = InstantSerializer::class) val expiresAt: Instant,
)
