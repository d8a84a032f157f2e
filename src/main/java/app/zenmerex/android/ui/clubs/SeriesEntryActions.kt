package app.zenmerex.android.ui.clubs

import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.DayField
import app.zenmerex.android.sync.PlacementChange
import app.zenmerex.android.sync.ReleaseMode
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.sync.SyncClient
import java.time.LocalDate
import java.util.UUID

// The series entry sheet's two changes of one workout's place in a series: its dates, and its
// position among the series' workouts.

/**
 * Saves when the entry opens: back on the series' dates ([When.Follow]), or its own dates. Own
 * dates send what changed against the entry's current days; an entry that followed the series
 * until now sends both days (a missing one as cleared), so its own dates take hold. Does nothing
 * without a client; [onDone] runs once the place is saved.
 */
internal fun saveSeriesDates(
    client: SyncClient?,
    mode: ReleaseMode?,
    hasOwnDates: Boolean,
    entry: ClubSeriesEntry?,
    schedule: ClubSchedule,
    runner: AdminRunner,
    whenChoice: () -> When,
    opens: () -> LocalDate?,
    closes: () -> LocalDate?,
    clubId: UUID,
    summary: SeriesSummary,
    workout: ClubWorkoutItem,
    onDone: () -> Unit,
) {
    val api = client ?: return
    val change = when (whenChoice()) {
        When.Follow -> PlacementChange.FollowSeries(mode)
        When.Own ->
            if (hasOwnDates) {
                PlacementChange.Dates(
                    DayField.change(entry?.opensAt, opens(), schedule.zone),
                    DayField.change(entry?.closesAt, closes(), schedule.zone),
                )
            } else {
                PlacementChange.Dates(DayField.write(opens()), DayField.write(closes()))
            }
    }
    // A change that would drop results comes back as the runner's drop check; confirming
    // re-sends it with confirm set.
    runner.run({ applyPlacement(api, clubId, summary, workout, change, false, false, it) }) { onDone() }
}

/**
 * Moves the workout to [neighbour]'s place in [series]; the two swap. Does nothing without a client
 * or when the neighbour has no place there.
 */
internal fun moveSeriesEntry(
    client: SyncClient?,
    series: SeriesSummary,
    runner: AdminRunner,
    clubId: UUID,
    workout: ClubWorkoutItem,
    onDone: () -> Unit,
    neighbour: ClubWorkoutItem,
) {
    val api = client ?: return
    val to = neighbour.entry(series.id)?.position ?: return
    runner.run({ applyPlacement(api, clubId, series, workout, PlacementChange.Move(to), false, false, it) }) { onDone() }
}
