/*
 * Holds one workout attempt as decoded from JSON, mapping snake_case keys onto properties. Two
 * derived getters read the version string: one parses its number, the other decides whether the
 * attempt's structure is outdated.
 */
package app.zenmerex.android.sync

import app.zenmerex.android.domain.InstantSerializer
import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property except sessionId and startedAt has a default, so a payload carrying only those
 * two keys still decodes.
 */
@Serializable
data class WorkoutAttempt(
    @SerialName("session_id") val sessionId: String,
    @SerialName("started_at") val startedAt: @Serializable(InstantSerializer::class) Instant,
    val metric: String? = null,
    val value: Double? = null,
    val label: String? = null,
    val version: String = "",
    @SerialName("is_current") val isCurrent: Boolean = true,
    @SerialName("is_pb") val isPb: Boolean = false,
    @SerialName("pb_delta") val pbDelta: String? = null,
    val completion: Double? = null,
    val tokens: List<StructureToken> = emptyList(),
    @SerialName("avg_watts") val avgWatts: Int? = null,
    @SerialName("avg_pace") val avgPace: Double? = null,
    @SerialName("avg_hr") val avgHr: Int? = null,
    @SerialName("smart_avg_watt") val smartAvgWatt: Int? = null,
    @SerialName("rep_watts") val repWatts: List<Int>? = null,
    @SerialName("rep_amounts") val repAmounts: List<RepAmount>? = null,
    val timezone: String? = null,
    @SerialName("erg_type") val ergType: String? = null,
    @SerialName("structure_is_current") val structureIsCurrent: Boolean? = null,
    @SerialName("best_session_id") val bestSessionId: String? = null,
) {
    /** "v3" → 3; null when the version is not "v" followed by a number. */
    val versionNumber: Int?
        get() = if (version.startsWith("v")) version.drop(1).toIntOrNull() else null

    /** Whether this attempt used an older version than the live one. Prefer structure_is_current. */
    val isOlderVersion: Boolean
        get() {
            // An empty version, the default when the key is absent, never counts as older,
            // whatever the flags say.
            if (version.isEmpty()) return false
            // A non-null structureIsCurrent decides alone: false means older even when isCurrent
            // is true.
            structureIsCurrent?.let { return !it }
            // Reached only when structureIsCurrent is null; with version "v2" and isCurrent left
            // at its default true, the result is false.
            return !isCurrent
        }
}
