/*
 * Holds one recorded workout session for the history screen, and derives its template and scored
 * value from its runs and chosen scoring metric.
 */
package app.zenmerex.android.ui.history

import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.PerformedRun
import app.zenmerex.android.domain.WorkoutScoring
import java.time.Instant
import java.util.UUID

data class HistoryEntry(
    val id: UUID,
    val title: String,
    val startedAt: Instant,
    val elapsedSeconds: Double,
    val distanceMeters: Double,
    val avgHR: Int? = null,
    val avgWatts: Int? = null,
    val isLocal: Boolean = true,
    val runs: List<PerformedRun> = emptyList(),
    val completion: Double? = null,
    val scoringMetric: WorkoutScoring.Metric = WorkoutScoring.Metric.AverageWatts,
    val isPB: Boolean = false,
    val workoutScore: Int? = null,
    val workoutSeconds: Double? = null,
    val workoutMeters: Double? = null,
    val ergType: ErgType? = null,
    /** IANA zone where the session was recorded, or null when unknown. */
    val timeZoneIdentifier: String? = null,
) {
    /**
     * Takes the template of the first run that is at least 15% complete, so it is null when no run
     * qualifies or the list is empty.
     */
    val templateID: UUID?
        get() = scoringRuns(runs).firstOrNull()?.templateId

    /**
     * Prefers the workout-level figures and falls back to session totals; for AverageWatts, a
     * workoutScore of 250 wins over avgWatts, and the result is null when both are missing.
     */
    val scoredValue: Double?
        get() = when (scoringMetric) {
            WorkoutScoring.Metric.Time -> workoutSeconds ?: elapsedSeconds
            WorkoutScoring.Metric.Distance -> workoutMeters ?: distanceMeters
            WorkoutScoring.Metric.AverageWatts ->
                (workoutScore ?: avgWatts)?.toDouble()
        }

    companion object {
        const val COMPLETE_THRESHOLD = 0.95

        /** Runs that were at least 15% completed. */
        fun scoringRuns(runs: List<PerformedRun>): List<PerformedRun> =
            runs.filter { it.completion >= 0.15 }
    }
}
