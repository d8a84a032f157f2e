/*
 * Pairs the UUID stored under the club_id key, converted through UUIDSerializer, with a name for
 * JSON serialization.
 */
package app.zenmerex.android.sync

import app.zenmerex.android.domain.UUIDSerializer
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PendingAsk(
    @SerialName("club_id") @Serializable(with = UUIDSerializer::class) val clubId: UUID,
    val name: String,
)
