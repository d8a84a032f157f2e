/*
 * Holds the signed-in user's profile as decoded from snake_case JSON, with each key mapped to a
 * camelCase property. Absent optional keys fall back to defaults, and two getters derive a display
 * name and heart-rate consent from the stored fields.
 */
package app.zenmerex.android.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only username lacks a default, so decoding fails when that key is missing, while other absent
 * keys take their defaults.
 */
@Serializable
data class MeProfile(
    val username: String,
    @SerialName("display_name") val displayName: String? = null,
    val name: String = "",
    val email: String? = null,
    @SerialName("concept2_user_id") val concept2UserId: Int? = null,
    @SerialName("account_id") val accountId: Int? = null,
    @SerialName("logbook_connected") val logbookConnected: Boolean = false,
    @SerialName("logbook_targets") val logbookTargets: List<String> = listOf("production"),
    @SerialName("logbooks_connected") val logbooksConnected: List<String> = emptyList(),
    @SerialName("leaderboard_opt_out") val leaderboardOptOut: Boolean = false,
    @SerialName("club_speed_opt_out") val clubSpeedOptOut: Boolean = false,
    @SerialName("club_participation_opt_out") val clubParticipationOptOut: Boolean = false,
    @SerialName("official_catalogue_opt_out") val officialCatalogueOptOut: Boolean = false,
    /** `null` when not granted; presence is the signal. */
    @SerialName("hr_consent_since") val hrConsentSince: String? = null,
    @SerialName("pb_5k_by_erg") val pb5kByErg: Map<String, Int> = emptyMap(),
    @SerialName("metric_display") val metricDisplay: String? = null,
    @SerialName("logbook_applications_url") val logbookApplicationsUrl: String? = null,
) {
    /**
     * Falls back only when name is exactly empty, so name "" with username "rower1" yields
     * "rower1", but a blank " " is kept; displayName is not consulted.
     */
    val shownName: String get() = name.ifEmpty { username }
    /**
     * Any non-null timestamp counts as consent, including an empty string.
     */
    val hasHRConsent: Boolean get() = hrConsentSince != null
}
