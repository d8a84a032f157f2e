package app.zenmerex.android.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One interval lap of a recording. `kind` names the segment, such as [WORK] or [REST].
 * `workoutType` is null when the lap carries none.
 */
@Serializable
data class RecordingLap(
    val index: Int,
    val kind: String,
    val t: Double,
    @SerialName("split_at") val splitAt: Double,
    @SerialName("duration_s") val durationS: Double,
    @SerialName("distance_m") val distanceM: Double,
    val hr: Int = 0,
    @SerialName("hr_min") val hrMin: Int? = null,
    @SerialName("hr_max") val hrMax: Int? = null,
    @SerialName("hr_end") val hrEnd: Int? = null,
    val sr: Int = 0,
    val pace: Double = 0.0,
    val power: Int = 0,
    @SerialName("peak_power") val peakPower: Int = 0,
    val calories: Int? = null,
    @SerialName("workout_type") val workoutType: Int? = null,
) {
    /**
     * Exact, case-sensitive match on [WORK], so "rest", unknown kinds and differently cased values
     * all count as not work.
     */
    val isWork get() = kind == WORK

    companion object {
        /**
         * These are compared against the serialized `kind` text, so renaming one stops laps
         * already stored with the old value from matching.
         */
        const val WORK = "work"
        const val REST = "rest"
    }
}
