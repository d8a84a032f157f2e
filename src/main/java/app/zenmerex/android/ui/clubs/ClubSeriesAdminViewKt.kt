/*
 * Builds the club series admin pieces: a series list row, the new-series sheet's choices and the
 * add-workout sheet's list. The row gets its text from seriesListSubline and seriesListWhen, which
 * pick their wording by SeriesGroup. The sheet choices read and write caller-owned MutableState
 * holders, so the chosen release mode decides which date rows appear. In the add-workout list,
 * pickOverview marks workouts already placed in the series. Tapping one of your own templates
 * either reuses a copy cached in copiesByTemplate or, through the AdminRunner, calls
 * shareAndCopyWorkout, which caches the new copy and sets copied and picked.
 */
package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import app.zenmerex.android.domain.CompletionDisplay
import app.zenmerex.android.sync.ReleaseMode
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.NavigationChevron
import androidx.compose.runtime.MutableState
import java.time.LocalDate
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.remember
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.ui.shared.AppInsertionRow
import app.zenmerex.android.ui.shared.BandPosition
import app.zenmerex.android.ui.shared.bandHeader
import app.zenmerex.android.ui.shared.bandedRow
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.time.Instant
import java.util.UUID
import kotlin.math.max

/**
 * One tappable series in the admin list: a tap calls onOpen and a long press calls onArchive. The
 * left column holds the name and subline. The right column holds the completion percentage and a
 * date caption, followed by a chevron.
 */
@Composable
internal fun SeriesListRow(
    s: SeriesSummary,
    group: SeriesGroup,
    schedule: ClubSchedule,
    onOpen: () -> Unit,
    onArchive: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .combinedClickable(
                role = Role.Button,
                onLongClickLabel = "Archive",
                onClick = onOpen,
                onLongClick = onArchive,
            )
            .heightIn(min = AppTheme.Control.menuRowMin)
            .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.sm),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all leftover width, so the right column and chevron
        // keep their natural size.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline)) {
            AppText(s.name, style = AppTheme.Typography.body.copy(fontWeight = FontWeight.Bold))
            AppText(
                seriesListSubline(s),
                style = AppTheme.Typography.footnote,
                color = AppTheme.Palette.textSecondary,
            )
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline),
            horizontalAlignment = Alignment.End,
        ) {
            // Upcoming rows show no completion percentage.
            if (group != SeriesGroup.ComingUp) {
                // Tabular figures ("tnum") keep the percentages the same width, so they line up
                // from row to row.
                AppText(
                    CompletionDisplay.percent(s.clubAverage),
                    style = AppTheme.Typography.headline.copy(fontFeatureSettings = "tnum"),
                )
            }
            // The caption appears only when seriesListWhen finds a date for this group; a null
            // skips it.
            seriesListWhen(s, group, schedule)?.let {
                AppText(
                    it,
                    style = AppTheme.Typography.caption.copy(fontWeight = FontWeight.SemiBold),
                    color = AppTheme.Palette.textTertiary,
                )
            }
        }
        NavigationChevron()
    }
}

/** Subline: "<releaseMode> · <opened> of <total> out" for a sequence series,
 *  else "<n> workouts". Omit a segment whose data is absent. */
fun seriesListSubline(s: SeriesSummary): String {
    // Examples: Sequence with openedCount 2 and placeCount 5 gives "<label> · 2 of 5 out". No
    // mode, with placeCount null and workoutCount 1, gives "1 workout".
    val parts = mutableListOf<String>()
    val mode = s.releaseMode
    if (mode != null) parts += mode.label
    val opened = s.openedCount
    val total = s.placeCount
    // Requiring total > 0 means a sequence series with placeCount 0 falls to the count branch and
    // reads "<label> · 0 workouts".
    if (mode == ReleaseMode.Sequence && opened != null && total != null && total > 0) {
        parts += "$opened of $total out"
    } else {
        // placeCount wins over workoutCount whenever it is present, in any mode.
        val n = total ?: s.workoutCount
        parts += "$n workout${if (n == 1) "" else "s"}"
    }
    return parts.joinToString(" · ")
}

/**
 * A coming-up series uses opensAt, falling back to nextOpensAt. Running and finished series use
 * closesAt. A missing date yields null, so the row shows no caption. All dates are formatted by
 * schedule.day without the weekday.
 */
private fun seriesListWhen(s: SeriesSummary, group: SeriesGroup, schedule: ClubSchedule): String? =
    when (group) {
        // Upcoming row shows the open date.
        SeriesGroup.ComingUp ->
            (s.opensAt ?: s.nextOpensAt)?.let { "Opens " + schedule.day(it, weekday = false) }
        // Running series shows its close.
        SeriesGroup.Running -> s.closesAt?.let { "until " + schedule.day(it, weekday = false) }
        // Finished series show when it wrapped.
        SeriesGroup.Finished -> s.closesAt?.let { "ended " + schedule.day(it, weekday = false) }
    }

// The new-series sheet's choices: how the series opens, then the rhythm rows
// or the series' date rows for the chosen mode (nothing while none is chosen).
@Composable
internal fun NewSeriesSheetChoices(
    modeDelegate: MutableState<ReleaseMode?>,
    firstOpensDelegate: MutableState<LocalDate?>,
    cadenceDelegate: MutableState<Int?>,
    openDaysDelegate: MutableState<Int?>,
    opensDelegate: MutableState<LocalDate?>,
    closesDelegate: MutableState<LocalDate?>,
) {
    Column(modifier = Modifier.bleed(AppTheme.Spacing.md)) {
        ClubMenuSection("How it opens") {
            AdminChoiceRow(
                title = ReleaseMode.Sequence.label,
                isOn = modeDelegate.value == ReleaseMode.Sequence,
                onClick = { modeDelegate.value = ReleaseMode.Sequence },
                detail = "A new workout opens on a rhythm",
            )
            ClubMenuDivider()
            AdminChoiceRow(
                title = ReleaseMode.Custom.label,
                isOn = modeDelegate.value == ReleaseMode.Custom,
                onClick = { modeDelegate.value = ReleaseMode.Custom },
                detail = "Each workout its own dates, or the series'",
            )
        }
        // Sequence shows the rhythm rows (first opening, cadence, open days), and Custom shows the
        // optional window rows. Each row writes straight back into its holder. Switching modes
        // leaves the other mode's values in their holders.
        when (modeDelegate.value) {
            ReleaseMode.Sequence ->
                ClubMenuSection("One at a time") {
                    RhythmRows(
                        firstOpensDelegate.value,
                        { firstOpensDelegate.value = it },
                        cadenceDelegate.value,
                        { cadenceDelegate.value = it },
                        openDaysDelegate.value,
                        { openDaysDelegate.value = it },
                    )
                }
            ReleaseMode.Custom ->
                ClubMenuSection("The series' dates", detail = "optional") {
                    WindowRows(
                        opensDelegate.value,
                        { opensDelegate.value = it },
                        closesDelegate.value,
                        { closesDelegate.value = it },
                    )
                }
            // No mode chosen yet: only the mode choice is shown.
            null -> {}
        }
    }
}



/** Fills the add-workout sheet's list: the create row, the club's workouts, hidden ones and own templates. */
internal fun LazyListScope.addWorkoutSheetItems(
    onCreate: (() -> Unit)?,
    workouts: List<ClubWorkoutItem>,
    shownHidden: List<ClubWorkoutItem>,
    shownMine: List<WorkoutTemplate>,
    series: SeriesSummary,
    now: Instant,
    schedule: ClubSchedule,
    clubColour: String?,
    picked: MutableState<UUID?>,
    runner: AdminRunner,
    client: SyncClient?,
    clubId: UUID,
    copiesByTemplate: SnapshotStateMap<UUID, ClubWorkoutItem>,
    copied: MutableState<ClubWorkoutItem?>,
) {
    // ── Create — adds a brand-new workout ────────────────────────────
    if (onCreate != null) {
        // The create row exists only when the caller passes onCreate.
        bandedRow(key = "create", position = BandPosition.Only) {
            AppInsertionRow(
                text = "Create workout",
                modifier = Modifier
                    .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.sm)
                    .fillMaxWidth()
                    .clickable(role = Role.Button, onClick = onCreate),
            )
        }
    }

    // The band header shows the count of all club workouts passed in.
    bandHeader("Club workouts", workouts.size.toString(), key = "band-workouts")
    workouts.forEachIndexed { i, item ->
        val inThis = item.entry(series.id)
        // The "pick-", "hidden-" and "mine-" key prefixes keep lazy-list keys distinct across
        // bands. leadingRule marks only the first row of each band.
        bandedRow(key = "pick-${item.id}", leadingRule = i == 0) {
            val t = item.asTemplate()
            // A workout already in this series gets no onInspect, so it cannot be picked again;
            // its overview shows its place instead. remember(item) keeps the pick lambda stable
            // across recompositions.
            ClubWorkoutOverviewRow(
                t,
                pickOverview(item, series.id, inThis?.position, now, schedule),
                brandColour = clubColour,
                onInspect = if (inThis == null) remember(item) { { picked.value = item.id } } else null,
            )
        }
    }
    if (shownHidden.isNotEmpty()) {
        // Hidden workouts are always pickable, and the fact row states that adding one makes it
        // shown.
        bandHeader("Hidden", "shown nowhere", key = "band-hidden")
        shownHidden.forEachIndexed { i, item ->
            bandedRow(key = "hidden-${item.id}", leadingRule = i == 0) {
                val t = item.asTemplate()
                ClubWorkoutOverviewRow(
                    t,
                    ClubOverview(belowBar = ClubOverview.Fact(
                        "Hidden \u2014 adding it here shows it",
                        ClubOverview.Tone.Muted,
                    )),
                    brandColour = clubColour,
                    onInspect = remember(item) { { picked.value = item.id } },
                )
            }
        }
    }
    if (shownMine.isNotEmpty()) {
        bandHeader("One of my own", "copied into the club", key = "band-mine")
        shownMine.forEachIndexed { i, t ->
            bandedRow(key = "mine-${t.id}", leadingRule = i == 0) {
                // While the runner is busy, own templates get no onInspect, so a second
                // share-and-copy cannot start during a run.
                ClubWorkoutOverviewRow(
                    t,
                    ClubOverview(),
                    onInspect = if (runner.busy) null else remember(client, t, runner, clubId) {
                        {
                            // Copying client into a local val lets it smart-cast to non-null in
                            // the branch below.
                            val api = client
                            // A template copied earlier is reused from the cache, so a repeat tap
                            // never shares it again. With no cached copy and no client, the tap
                            // does nothing.
                            val existing = copiesByTemplate[t.id]
                            if (existing != null) {
                                // Already copied into the club: reuse that copy.
                                copied.value = existing
                                picked.value = existing.id
                            } else if (api != null) {
                                // The network work runs as a suspend block inside the runner.
                                runner.run({ shareAndCopyWorkout(api, clubId, t, copiesByTemplate, copied, picked) })
                            }
                        }
                    },
                )
            }
        }
    }
}

/** The lowest free place in the series, or one past the highest when all are taken. */
fun firstFreePlace(series: SeriesSummary, workouts: List<ClubWorkoutItem>): Int {
    // The places already used in this series, collected as a set so duplicate positions collapse.
    val taken = workouts.mapNotNull { it.entry(series.id)?.position }.toSet()
    val count = max(series.placeCount ?: 0, taken.maxOrNull() ?: 0)
    // Examples: placeCount 4 with taken {1,2,4} gives 3. placeCount 3 with taken {1,2,3} gives 4.
    // No placeCount and nothing taken gives 1, because the range is at least 1..1.
    return (1..max(count, 1)).firstOrNull { it !in taken } ?: (count + 1)
}

/**
 * The row's reading: `Place N here` when the workout already sits in this series,
 * otherwise where else it is scheduled, if anywhere.
 */
fun pickOverview(
    w: ClubWorkoutItem,
    seriesId: UUID,
    place: Int?,
    now: Instant,
    schedule: ClubSchedule,
): ClubOverview {
    // Being placed in this series wins over any other scheduling, and the row is dimmed.
    if (place != null) {
        return ClubOverview(belowBar = ClubOverview.Fact("Place $place here"), dimmed = true)
    }
    // With no other schedule the overview is empty. Otherwise the tone is Muted for a workout in
    // no series and Current for one in a series.
    val also = AdminScheduleWords.alsoIn(w, seriesId, now, schedule) ?: return ClubOverview()
    return ClubOverview(
        belowBar = ClubOverview.Fact(
            also,
            if (w.isInNoSeries) ClubOverview.Tone.Muted else ClubOverview.Tone.Current,
        ),
    )
}

// Share a builder workout to the club, then make a copy of it that is not on its
// own, remember it for the template and pick it.
private suspend fun shareAndCopyWorkout(
    api: SyncClient,
    clubId: UUID,
    template: WorkoutTemplate,
    copiesByTemplate: SnapshotStateMap<UUID, ClubWorkoutItem>,
    copied: MutableState<ClubWorkoutItem?>,
    picked: MutableState<UUID?>,
) {
    // Sharing must come first: its result's id is what setClubWorkoutOnItsOwn takes, with false.
    val shared = api.shareWorkoutToClub(clubId, template.id)
    val made = api.setClubWorkoutOnItsOwn(clubId, shared.id, false)
    // The copy is cached under the template's id so later taps reuse it. If either call throws,
    // none of the cache or state writes below happen.
    copiesByTemplate[template.id] = made
    copied.value = made
    picked.value = made.id
}
