package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.DayField
import app.zenmerex.android.sync.ReleaseMode
import app.zenmerex.android.sync.ScheduleState
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.ui.shared.AskAndActSheetBody
import com.composables.icons.lucide.Calendar
import com.composables.icons.lucide.Lucide
import java.util.UUID

/**
 * One workout's entry in one series: its place, its own dates, and removal from the series.
 */
@Composable
fun SeriesEntrySheetContent(
    clubId: UUID,
    workout: ClubWorkoutItem,
    series: SeriesSummary,
    onDismiss: () -> Unit,
    onDone: () -> Unit,
    /** The series' other workouts. */
    siblings: List<ClubWorkoutItem> = emptyList(),
    client: SyncClient? = null,
    timeZone: String? = null,
    modifier: Modifier = Modifier,
) {
    val runner = rememberAdminRunner()
    val schedule = remember(timeZone) { ClubSchedule.of(clubId, timeZone) }
    val currentEntry = entry(workout, series.id)
    val placement = placement(workout, series.id)
    val mode = series.releaseMode
    // The placement's own-dates flag wins. workout.ownDates is used only when there is no
    // placement.
    val hasOwnDates = placement?.hasOwnDates(series) ?: workout.ownDates

    var whenChoice by remember { mutableStateOf(if (hasOwnDates) When.Own else When.Follow) }
    var opens by remember { mutableStateOf(currentEntry?.opensAt?.let { schedule.localDate(it) }) }
    var closes by remember { mutableStateOf(currentEntry?.closesAt?.let { schedule.localDate(it) }) }
    var confirmRemove by remember { mutableStateOf(false) }

    // Whether the chosen dates differ from the saved ones.
    val datesChanged = when (whenChoice) {
        // Going back to following the series changes something only if the entry has its own dates
        // now.
        When.Follow -> hasOwnDates
        // Switching from following the series counts as a change even when the picked days equal
        // the saved ones. Otherwise each date is compared as a day in the club's zone.
        When.Own -> hasOwnDates.not() || DayField.change(currentEntry?.opensAt, opens, schedule.zone) != DayField.Keep ||
            DayField.change(currentEntry?.closesAt, closes, schedule.zone) != DayField.Keep
    }

    // For example "place 2 of 5", or "place 2" when the count is unknown. It is null when the
    // entry has no place.
    val place = currentEntry?.position?.let { p ->
        currentEntry.placeCount?.let { count -> "place $p of $count" } ?: "place $p"
    }

    // Saving is disabled when nothing changed, when own dates are chosen but both are empty, or
    // when following a series that has no release mode.
    AskAndActSheetBody(
        "${workout.title} in ${series.name}",
        "",
        null,
        null,
        "Save dates",
        Lucide.Calendar,
        !datesChanged ||
            (whenChoice == When.Own && opens == null && closes == null) || (whenChoice == When.Follow && mode == null),
        runner.busy,
        "Cancel",
        onDismiss = onDismiss,
        onPrimary = {
            saveSeriesDates(
                client = client,
                mode = mode,
                hasOwnDates = hasOwnDates,
                entry = currentEntry,
                schedule = schedule,
                runner = runner,
                whenChoice = { whenChoice },
                opens = { opens },
                closes = { closes },
                clubId = clubId,
                summary = series,
                workout = workout,
                onDone = onDone,
            )
        },
        primaryTestTag = null,
        content = {
            SeriesEntryContent(
                placeLine = place,
                mode = mode,
                schedule = schedule,
                series = series,
                hasOwnDates = hasOwnDates,
                entry = currentEntry,
                whenChoice = { whenChoice },
                opens = { opens },
                closes = { closes },
                runner = runner,
                siblings = siblings,
                workout = workout,
                client = client,
                clubId = clubId,
                onDone = onDone,
                confirmRemove = { confirmRemove = true },
            )
        },
        modifier = modifier,
    )
    if (confirmRemove) {
        ClubAlert(
            title = "Remove from ${series.name}?",
            body = "Its results leave the series. It stays a club workout.",
            confirmLabel = "Remove",
            onDismiss = { confirmRemove = false },
            onConfirm = {
                removeFromSeries(
                    client = client,
                    runner = runner,
                    confirmRemove = { confirmRemove = false },
                    clubId = clubId,
                    series = series,
                    workout = workout,
                    onDone = onDone,
                )
            },
            destructive = true,
        )
    }
    AdminRunnerChrome(runner, series.name)
}

/**
 * The nearest sibling before or after this workout's place in [series], or null when there is none
 * or, in a sequence, when either of the two is not upcoming.
 */
private fun seriesEntryNeighbour(
    myEntry: ClubSeriesEntry?,
    siblings: List<ClubWorkoutItem>,
    mode: ReleaseMode?,
    workout: ClubWorkoutItem,
    series: SeriesSummary,
    before: Boolean,
): ClubWorkoutItem? {
    val mine = myEntry?.position ?: return null
    if (siblings.isEmpty()) return null
    val neighbour = if (before) {
        // lastOrNull takes the last match in list order, so this is the nearest earlier place only
        // when siblings come in place order. A sibling with no place counts as place 0 and so sits
        // before any place.
        siblings.lastOrNull { (entry(it, series.id)?.position ?: 0) < mine }
    } else {
        // A sibling with no place counts as Int.MAX_VALUE here, so it sits after any place.
        // Without place order in the list, firstOrNull may skip a nearer sibling.
        siblings.firstOrNull { (entry(it, series.id)?.position ?: Int.MAX_VALUE) > mine }
    } ?: return null
    if (mode == ReleaseMode.Sequence) {
        // In a sequence only upcoming workouts may swap places.
        fun movable(w: ClubWorkoutItem) = entry(w, series.id)?.state == ScheduleState.Upcoming
        // Both this workout and the neighbour must be upcoming, or no swap is offered.
        if (!movable(workout) || !movable(neighbour)) return null
    }
    return neighbour
}
