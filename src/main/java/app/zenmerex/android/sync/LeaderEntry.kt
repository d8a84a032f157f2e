/*
 * Holds one leaderboard row decoded from JSON, mapping snake_case keys onto properties and
 * deriving a 500 m pace from the reported average power.
 */
package app.zenmerex.android.sync

import app.zenmerex.android.domain.InstantSerializer
import app.zenmerex.android.domain.PowerMath
import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LeaderEntry(
    val rank: Int,
    val username: String,
    @SerialName("value_str") val valueStr: String,
    @SerialName("is_me") val isMe: Boolean = false,
    @SerialName("is_former") val isFormer: Boolean = false,
    @SerialName("power") val averageWatts: Int? = null,
    @SerialName("achieved_at") @Serializable(with = InstantSerializer::class) val achievedAt: Instant? = null,
    val value: Double? = null,
    val metric: String? = null,
) {
    /**
     * Null when power is missing, zero or negative, so the pace conversion only ever receives a
     * positive wattage.
     */
    val paceSecondsPer500m: Double?
        get() = averageWatts?.takeIf { it > 0 }?.let { PowerMath.pace500FromWatts(it) }
}
