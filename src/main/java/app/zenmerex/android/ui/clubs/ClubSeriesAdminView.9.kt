package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.zenmerex.android.domain.CompletionDisplay
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.ReleaseMode
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.sync.SyncClient
import java.time.Instant
import java.util.UUID

/** The subline of the series-summary card: dates · in-sequence progress · the club's
 *  average, joined by " · ". Each segment is added only when it applies. Pure. */
fun adminSeriesSubline(summary: SeriesSummary, mode: ReleaseMode, schedule: ClubSchedule): String {
    // Dates come from the schedule's range and fall back to the summary's window. With neither, no
    // date segment is added.
    val segments = ArrayList<String>()
    (schedule.range(summary.opensAt, summary.closesAt) ?: summary.window)
        ?.let { segments.add(it) }
    val out = summary.openedCount
    val total = summary.placeCount
    // The progress segment needs both counts and a positive total, so a series with no places
    // never shows "0 of 0 out". For example, 3 and 8 give "3 of 8 out". Other modes skip this
    // segment.
    if (mode == ReleaseMode.Sequence && out != null && total != null && total > 0) {
        segments.add("$out of $total out")
    }
    // The club average is always added last, so the subline is never empty.
    segments.add("club " + CompletionDisplay.percent(summary.clubAverage))
    return segments.joinToString(" · ")
}

/** A places-tab row overview for the row's series: its position, the state word,
 *  an "Own dates" fact when the placement has its own dates, and the completion
 *  percentage unless the place is still upcoming. Pure — no network. */
fun adminPlaceOverview(
    w: ClubWorkoutItem,
    seriesId: UUID,
    mode: ReleaseMode,
    now: Instant,
    schedule: ClubSchedule,
    series: SeriesSummary? = null,
): ClubOverview {
    // With no entry for this series, the row gets no state word and no position, yet it still
    // shows a percentage when the placement has one.
    val e = entry(w, seriesId)
    val facts = ArrayList<ClubOverview.Fact>()
    // One state word, shared with the detail view through [AdminScheduleWords].
    AdminScheduleWords.state(e, now, schedule)?.let { s ->
        facts.add(
            ClubOverview.Fact(
                s,
                when {
                    // Closing today is highlighted; everything else stays muted.
                    e != null && e.closesToday(now, schedule) -> ClubOverview.Tone.Soon
                    else -> ClubOverview.Tone.Muted
                },
            ),
        )
    }
    val pe = placement(w, seriesId)
    if (pe != null && pe.hasOwnDates(series)) {
        facts.add(ClubOverview.Fact("Own dates", ClubOverview.Tone.Current))
    }
    // Without a placement there is no percentage at all.
    val count = pe?.donePercent
    return ClubOverview(
        position = e?.position,
        // Upcoming places show no completion percentage.
        progressText = count?.takeIf { e == null || !e.isUpcoming() }?.let(CompletionDisplay::percent),
        facts = facts,
        isNew = e?.isUpcoming() == true,
    )
}

/** One place row with its admin overview: tapping edits it, remove asks to detach it. */
@Composable
private fun workoutRow(
    w: ClubWorkoutItem,
    series: SeriesSummary,
    mode: ReleaseMode,
    now: Instant,
    schedule: ClubSchedule,
    summary: SeriesSummary,
    clubColour: String,
    editing: MutableState<UUID?>,
    removing: MutableState<ClubWorkoutItem?>,
) {
    val draft = w.asTemplate()
    val overview = adminPlaceOverview(w, series.id, mode, now, schedule, summary)
    // Both callbacks are remembered per workout, so they are rebuilt only when w changes.
    ClubWorkoutOverviewRow(
        workout = draft,
        overview = overview,
        serieColour = clubColour,
        onTap = remember(w) { { editing.value = w.id } },
        onRemove = remember(w) { { removing.value = w } },
        removeLabel = "Remove",
    )
}

/** Mode switch: only a real change starts switching. */
private fun switchModeUnlessCurrent(
    current: Boolean,
    mode: ReleaseMode,
    switching: MutableState<ReleaseMode?>,
) {
    // Tapping the mode already in effect leaves switching untouched.
    if (!current) switchMode(mode, switching)
}

/** Starts switching to this mode. */
private fun switchMode(mode: ReleaseMode, switching: MutableState<ReleaseMode?>) {
    switching.value = mode
}

/** Add-a-place: close the picker and open the builder on a draft erg. */
private fun addDraftAndOpen(open: (ErgType) -> Unit, allWorkouts: List<ClubWorkoutItem>, adding: MutableState<Boolean>) {
    adding.value = false
    open(draftErg(allWorkouts))
}

/** Confirmed removal: detach the workout from the series, then refresh. */
private fun runRemove(
    client: SyncClient?,
    runner: AdminRunner,
    removing: MutableState<ClubWorkoutItem?>,
    clubId: UUID, series: SeriesSummary, w: ClubWorkoutItem, refreshes: MutableState<Int>,
) {
    // The confirmation is cleared first, so it closes even without a client. In that case nothing
    // is detached and refreshes stays unchanged.
    removing.value = null
    val c = client ?: return
    runner.run(
        { c.detachWorkout(clubId, series.id, w.id) },
        { refreshes.value++ },
    )
}

/** Hosts the schedule change content for switching the series to [target] in a club sheet. */
@Composable
fun ScheduleChangeSheet(
    clubId: UUID,
    series: SeriesSummary,
    target: ReleaseMode,
    onDismiss: () -> Unit,
    onDone: () -> Unit,
    client: SyncClient? = null,
    timeZone: String? = null,
) {
    ClubSheet(onDismiss = onDismiss) { modifier ->
        ScheduleChangeSheetContent(
            clubId = clubId,
            series = series,
            target = target,
            onDismiss = onDismiss,
            onDone = onDone,
            client = client,
            timeZone = timeZone,
            modifier = modifier,
        )
    }
}
