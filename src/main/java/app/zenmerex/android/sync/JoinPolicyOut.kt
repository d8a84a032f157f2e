package app.zenmerex.android.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Club join policy as returned by the server. */
@Serializable
data class JoinPolicyOut(
    @SerialName("auto_approve") val autoApprove: Boolean,
)
