package app.zenmerex.android.sync

import kotlinx.serialization.Serializable

/** Answer to asking to join a club: `status` is joined, already_a_member or pending. */
@Serializable
data class AskResult(val status: String)
