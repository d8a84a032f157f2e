package app.zenmerex.android.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Request body carrying the club join policy. */
@Serializable
data class JoinPolicyBody(
    @SerialName("auto_approve") val autoApprove: Boolean,
)
