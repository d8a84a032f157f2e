package app.zenmerex.android.sync

import kotlinx.serialization.Serializable

/** Answer to joining by code: `status` is joined, already_a_member or pending, with the club it names. */
@Serializable
data class JoinClubResult(
    val status: String,
    val club: ClubSummary,
)
