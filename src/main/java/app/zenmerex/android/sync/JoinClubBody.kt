package app.zenmerex.android.sync

import kotlinx.serialization.Serializable

/** Request body for joining a club by its code. */
@Serializable
data class JoinClubBody(val code: String)
