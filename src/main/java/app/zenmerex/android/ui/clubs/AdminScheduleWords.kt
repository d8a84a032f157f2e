package app.zenmerex.android.ui.clubs

import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.ScheduleState
import java.time.Instant
import java.util.UUID

/**
 * The small phrases admin rows show about where a workout is open or
 * cataloged.
 */
object AdminScheduleWords {

    /**
     * The schedule word of one entry ("Until Sun" / "Opens Mon" / "Closed").
     * @param entry null gives null
     */
    fun state(entry: ClubSeriesEntry?, now: Instant, schedule: ClubSchedule): String? =
        when (entry?.state) {
            // A null entry gives null, so no schedule word is shown.
            null -> null
            ScheduleState.Always,
            ScheduleState.Open -> entry.closesAt
                ?.let { "Until ${schedule.moment(it, now, weekday = false)}" } ?: "Open"
            ScheduleState.Upcoming -> entry.opensAt
                ?.let { "Opens ${schedule.moment(it, now, weekday = false)}" } ?: "Not open yet"
            ScheduleState.Closed -> "Closed"
        }

    /**
     * "Also in <other series>" for a workout catalogued in more than one.
     * Archived placements are left out of the other series.
     * @return null when there is no other live series, no other archived
     * one, and the workout is in some series
     */
    fun alsoIn(w: ClubWorkoutItem, besides: UUID?, now: Instant, schedule: ClubSchedule): String? {
        // The series named by besides and any archived placement never count as others.
        val others = w.series.orEmpty().filter { it.seriesId != besides && !it.archived }
        val primary = others.firstOrNull()
        if (primary == null) {
            // No other live series: say so if only archived ones are left,
            // or if the workout is in no series at all.
            val onlyArchived = w.series.orEmpty().any { it.archived && it.seriesId != besides }
            return when {
                onlyArchived -> "Only in an archived series"
                w.isInNoSeries -> "In no series"
                else -> null
            }
        }
        // A missing entry yields no state word, leaving the suffix empty.
        val word = state(w.entry(primary.seriesId), now, schedule)
        // Lowercase the state word mid-sentence.
        val suffix = word?.replaceFirstChar { it.lowercaseChar() }?.let { " · $it" }.orEmpty()
        val more = if (others.size > 1) " · +${others.size - 1} more" else ""
        return "Also in ${primary.seriesName}$suffix$more"
    }
}
