/*
 * Builds a serializable summary of a session from its totals, heart-rate figures and average
 * power. The companion factory copies the totals from the session and works out average power from
 * its recording. Every field defaults to null, so a summary can hold any subset of figures.
 */
package app.zenmerex.android.domain

import kotlinx.serialization.Serializable

/**
 * The end-of-session summary, built from a completed interval [Session]. Heart-rate figures come from
 * [Session.heartRateStats]; average power comes from [SessionSplits.avgPowerWatts].
 */
@Serializable
data class EndSummary(
    val totalCalories: Int? = null,
    val elapsedSeconds: Double? = null,
    val activeSeconds: Double? = null,
    val totalMeters: Double? = null,
    val avgHR: Int? = null,
    val maxHR: Int? = null,
    val avgPowerWatts: Int? = null,
) {
    companion object {
        fun of(session: Session): EndSummary {
            // Heart-rate stats are read once and used for both the average and maximum fields.
            val hr = session.heartRateStats
            return EndSummary(
                totalCalories = session.totalCalories,
                elapsedSeconds = session.elapsedSeconds,
                activeSeconds = session.activeSeconds,
                totalMeters = session.totalMeters,
                avgHR = hr.average,
                maxHR = hr.maximum,
                avgPowerWatts = SessionSplits.avgPowerWatts(session.recording),
            )
        }
    }
}
