/*
 * Holds one past result decoded from snake_case JSON keys, where absent distance and time default
 * to zero, and derives its group from state.
 */
package app.zenmerex.android.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PastResult(
    @SerialName("logbook_id") val logbookId: Int,
    val date: String,
    @SerialName("distance_meters") val distanceMeters: Double = 0.0,
    @SerialName("elapsed_seconds") val elapsedSeconds: Double = 0.0,
    @SerialName("erg_type") val ergType: String? = null,
    /** "imported" / "rowed" select their group; anything else (including null) is New. */
    val state: String? = null,
) {
    enum class Group { New, Imported, Rowed }
    /**
     * Recomputed on every access; matching is exact and case-sensitive, so "Rowed" falls to New.
     */
    val group: Group get() = when (state) {
        "imported" -> Group.Imported
        "rowed"    -> Group.Rowed
        else       -> Group.New
    }
}
