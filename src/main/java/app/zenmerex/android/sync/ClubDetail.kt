/*
 * Holds one club's detail as decoded by kotlinx.serialization from snake_case JSON keys, with the
 * id and join time read through custom UUID and Instant serializers. Fields with defaults may be
 * absent from the payload, leaving flags false, members empty and the time zone Europe/Stockholm.
 */
package app.zenmerex.android.sync

import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.InstantSerializer
import app.zenmerex.android.domain.UUIDSerializer
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Full club detail with membership flags + roster.
@Serializable
data class ClubDetail(
    @Serializable(with = UUIDSerializer::class) val id: UUID,
    val name: String,
    val role: String,
    @SerialName("member_count") val memberCount: Int = 0,
    @SerialName("is_admin")     val isAdmin: Boolean = false,
    @SerialName("is_owner")     val isOwner: Boolean = false,
    @SerialName("join_code")    val joinCode: String? = null,
    val members: List<ClubMember> = emptyList(),
    @SerialName("brand_colour")  val brandColour: String? = null,
    @SerialName("has_image")     val hasImage: Boolean = false,
    @SerialName("image_version") val imageVersion: String? = null,
    @SerialName("erg_type")      val ergTypeRaw: String? = null,
    @SerialName("time_zone")     val timeZone: String = "Europe/Stockholm",
    @Serializable(with = InstantSerializer::class)
    @SerialName("joined_at") val joinedAt: Instant? = null,
    @SerialName("club_link") val clubLink: String? = null,
    @SerialName("auto_approve_requests") val autoApproveRequests: Boolean = false,
) {
    /**
     * Has no backing field, so it is left out of serialization and recomputed from ergTypeRaw on
     * each read, passing through whatever ErgType.fromRaw returns for null or unrecognised text.
     */
    val ergType: ErgType? get() = ErgType.fromRaw(ergTypeRaw)
}
