/*
 * Decodes a club summary from JSON with snake_case keys; omitted optional fields take their
 * defaults, and the erg type stays a raw string until read.
 */
package app.zenmerex.android.sync

import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.UUIDSerializer
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, name and role lack defaults, so JSON missing any of them fails to decode.
 */
@Serializable
data class ClubSummary(
    @Serializable(UUIDSerializer::class) val id: UUID,
    val name: String,
    val role: String,

    @SerialName("member_count") val memberCount: Int = 0,

    @SerialName("brand_colour") val brandColour: String? = null,
    @SerialName("has_image") val hasImage: Boolean = false,
    @SerialName("image_version") val imageVersion: String? = null,
    @SerialName("erg_type") val ergTypeRaw: String? = null,
    @SerialName("time_zone") val timeZone: String? = null,
) {
    /**
     * Has no backing field, so it is not serialized and calls ErgType.fromRaw on each read.
     */
    val ergType: ErgType? get() = ErgType.fromRaw(ergTypeRaw)
}
