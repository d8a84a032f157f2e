/*
 * Models a serialized live-open payload in which every field is optional, defaulting to null when
 * its key is absent.
 */
package app.zenmerex.android.sync

import app.zenmerex.android.domain.UUIDSerializer
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The event_id value is parsed into a UUID through UUIDSerializer.
 */
@Serializable
data class LiveOpen(
    @SerialName("event_id") @Serializable(UUIDSerializer::class) val eventId: UUID? = null,
    val club: Boolean? = null,
    val path: String? = null,
    @SerialName("public_url") val publicUrl: String? = null,
)
