/*
 * Nested serializable types give the summary its structure, and series, popular workouts and
 * misses all point at workouts or series through the shared Ref, whose UUID is decoded with
 * UUIDSerializer.
 */
package app.zenmerex.android.sync

import app.zenmerex.android.domain.UUIDSerializer
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Aggregated club summary, decoded from the server's JSON. The top-level fields all have
 * defaults, so a key missing from the payload decodes to zero or an empty list instead of
 * failing.
 */
@Serializable
data class ClubPulse(
    @SerialName("member_count") val memberCount: Int = 0,
    val rowed: Int = 0,
    @SerialName("sessions_week") val sessionsWeek: Int = 0,
    @SerialName("sessions_last_week") val sessionsLastWeek: Int = 0,
    @SerialName("metres_week") val metresWeek: Int = 0,
    val counted: Int = 0,
    val total: Int = 0,
    val weeks: List<Week> = emptyList(),
    val series: List<Series> = emptyList(),
    val popular: List<Workout> = emptyList(),
    val nudges: List<Nudge> = emptyList(),
    val misses: List<Miss> = emptyList(),
) {
    /**
     * Only thisWeek has a default, so a week missing label, sessions or pct fails to decode.
     */
    @Serializable
    data class Week(
        val label: String,
        val sessions: Int,
        val pct: Int,
        @SerialName("this_week") val thisWeek: Boolean = false,
    )

    @Serializable
    data class Ref(@Serializable(with = UUIDSerializer::class) val id: UUID, val name: String)

    /**
     * Every field except current is required, while current falls back to an empty list when
     * absent.
     */
    @Serializable
    data class Series(
        val series: Ref,
        val opened: Int,
        val places: Int,
        val full: Int,
        val part: Int,
        val none: Int,
        @SerialName("full_pct") val fullPct: Int,
        @SerialName("part_pct") val partPct: Int,
        val average: Int,
        val current: List<Current> = emptyList(),
    )

    /**
     * The backticks let the JSON key "when" be used even though it is a Kotlin keyword, and the
     * value stays an unparsed string.
     */
    @Serializable
    data class Current(val workout: Ref, val pct: Int, val `when`: String)

    @Serializable
    data class Workout(val workout: Ref, val pct: Int)

    @Serializable
    data class Nudge(val name: String, val why: String)

    /**
     * All five fields are required, with no defaults.
     */
    @Serializable
    data class Miss(val name: String, val workout: Ref, val `when`: String, val reason: String, val detail: String)
}
