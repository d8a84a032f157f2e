package app.zenmerex.android.ui.clubs

import app.zenmerex.android.sync.ScheduleState
import java.time.Instant
import java.util.UUID

/**
 * One row of a club's series list.
 */
data class ClubSeriesEntry(
    val seriesId: UUID?,
    val position: Int?,
    val placeCount: Int?,
    val opensAt: Instant?,
    val closesAt: Instant?,
    val state: ScheduleState?,
) {
    /** Only a known `upcoming` state reads as upcoming. */
    val isUpcoming: Boolean get() = state == ScheduleState.Upcoming

    /** Whether this entry closes today under [schedule]. */
    fun closesToday(now: Instant, schedule: ClubSchedule): Boolean =
        schedule.closesToday(state, closesAt, now)
}
