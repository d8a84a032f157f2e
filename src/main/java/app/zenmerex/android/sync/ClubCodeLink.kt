/*
 * Models a club link read with kotlinx.serialization, mapping snake_case JSON keys onto camelCase
 * properties.
 */
package app.zenmerex.android.sync

import app.zenmerex.android.domain.UUIDSerializer
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing auto_approves key decodes as false, and club_id is parsed through UUIDSerializer.
 */
@Serializable
data class ClubCodeLink(
    @Serializable(with = UUIDSerializer::class) @SerialName("club_id") val clubId: UUID,
    @SerialName("club_name") val clubName: String,
    val membership: String,
    @SerialName("auto_approves") val autoApproves: Boolean = false,
)
