package app.zenmerex.android.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Partial user-row update.
 *
 * All fields are nullable and default to null.
 *
 * JSON keys are snake_case; we use [SerialName] for the snake_case wire
 * format because the Kotlin property names are camelCase.
 */
@Serializable
data class MePatch(
    @SerialName("leaderboard_opt_out") val leaderboardOptOut: Boolean? = null,
    @SerialName("club_speed_opt_out") val clubSpeedOptOut: Boolean? = null,
    @SerialName("club_participation_opt_out") val clubParticipationOptOut: Boolean? = null,
    @SerialName("official_catalogue_opt_out") val officialCatalogueOptOut: Boolean? = null,
    @SerialName("display_name") val displayName: String? = null,
    @SerialName("pb_5k_by_erg") val pb5kByErg: Map<String, Int>? = null,
    @SerialName("metric_display") val metricDisplay: String? = null,
)
