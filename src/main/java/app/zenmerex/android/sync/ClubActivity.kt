/*
 * Models a club activity payload decoded with kotlinx.serialization: a required weekly summary, an
 * optional time zone, a feed of rowed sessions and a top ranking. Snake_case JSON keys map to
 * camelCase properties through @SerialName, and UUIDs and instants are read with the custom
 * serializers.
 */
package app.zenmerex.android.sync

import app.zenmerex.android.domain.InstantSerializer
import app.zenmerex.android.domain.UUIDSerializer
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only week has no default, so decoding fails when that key is missing, while absent lists become
 * empty.
 */
@Serializable
data class ClubActivity(
    @SerialName("time_zone") val timeZone: String? = null,
    val week: Week,
    val feed: List<FeedItem> = emptyList(),
    val top: List<TopRow> = emptyList(),
) {
    /**
     * The start and end dates stay raw strings, and each counter defaults to 0 when omitted.
     */
    @Serializable
    data class Week(
        @SerialName("starts_on") val startsOn: String,
        @SerialName("ends_on") val endsOn: String,
        val rowed: Int = 0,
        val sessions: Int = 0,
        val meters: Int = 0,
    )

    /**
     * The numeric value and metric may be null, while valueStr falls back to an empty string and
     * counted to true.
     */
    @Serializable
    data class FeedItem(
        @Serializable(with = UUIDSerializer::class) @SerialName("session_id") val sessionId: UUID,
        @Serializable(with = UUIDSerializer::class) @SerialName("workout_id") val workoutId: UUID,
        @SerialName("workout_title") val workoutTitle: String,
        @Serializable(with = InstantSerializer::class) @SerialName("rowed_at") val rowedAt: Instant,
        val value: Double? = null,
        val metric: String? = null,
        @SerialName("value_str") val valueStr: String = "",
        val counted: Boolean = true,
        val note: String? = null,
        val name: String = "",
    )

    /**
     * The display strings default to an em dash when absent, avgWatts stays null, and isMe is
     * false unless sent.
     */
    @Serializable
    data class TopRow(
        @Serializable(with = UUIDSerializer::class) @SerialName("user_id") val userId: UUID,
        val name: String = "—",
        @SerialName("avg_watts") val avgWatts: Int? = null,
        val seconds: Int = 0,
        val meters: Int = 0,
        val sessions: Int = 0,
        @SerialName("watts_str") val wattsStr: String = "—",
        @SerialName("time_str") val timeStr: String = "—",
        @SerialName("meters_str") val metersStr: String = "—",
        @SerialName("is_me") val isMe: Boolean = false,
    )
}
