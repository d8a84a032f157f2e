/*
 * Holds one serializable club workout edit result: an outcome, the workout, and optional change
 * details.
 */
package app.zenmerex.android.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ClubWorkoutEdit(
    val outcome: String,
    val workout: ClubWorkoutItem,
    val losing: Int = 0,
    @SerialName("what_changed") val whatChanged: String = "",
) {
    /**
     * True only when outcome is exactly "needs_decision"; any other string gives false.
     */
    val needsDecision: Boolean get() = outcome == "needs_decision"
}
