/*
 * Maps one live event entry to and from JSON, with its UUID and Instant fields going through
 * custom serializers.
 */
package app.zenmerex.android.sync

import app.zenmerex.android.domain.InstantSerializer
import app.zenmerex.android.domain.UUIDSerializer
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only publicUrl has a default, so JSON without public_url still decodes, while a missing value
 * for any other key fails decoding.
 */
@Serializable
data class LiveEventItem(
    @Serializable(with = UUIDSerializer::class) val id: UUID,
    @SerialName("opens_at") @Serializable(with = InstantSerializer::class)
    val opensAt: Instant,
    @SerialName("closes_at") @Serializable(with = InstantSerializer::class)
    val closesAt: Instant,
    val open: Boolean,
    val path: String,
    @SerialName("public_url") val publicUrl: String? = null,
)
