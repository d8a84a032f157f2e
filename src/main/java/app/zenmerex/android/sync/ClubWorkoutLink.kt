package app.zenmerex.android.sync

import app.zenmerex.android.domain.UUIDSerializer
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/// Link between a workout and the club backing it, along with the
/// user's membership state in that club.
@Serializable
data class ClubWorkoutLink(
    @SerialName("club_id") @Serializable(with = UUIDSerializer::class) val clubId: UUID,
    @SerialName("club_name") val clubName: String,
    @SerialName("workout_id") @Serializable(with = UUIDSerializer::class) val workoutId: UUID,
    @SerialName("workout_title") val workoutTitle: String,
    val membership: String,
    @SerialName("auto_approves") val autoApproves: Boolean = false,
    val url: String? = null,
) {
    /**
     * Exact, case-sensitive match on the raw string; any other membership value leaves both flags
     * false.
     */
    val isMember: Boolean get() = membership == "member"
    /**
     * Only "pending" counts, so this and isMember are never both true.
     */
    val hasAsked: Boolean get() = membership == "pending"
}
