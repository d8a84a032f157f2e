/*
 * Builds a club series page as one lazy banded list: a head with the series title, a subline and a
 * strip of figures, then a band of the series' workouts, then a turnout board of participants.
 * ClubSeriesView takes a SeriesSummary and a SeriesBoardState and prefers the state's own summary
 * once it has one. Pure helpers turn these inputs, the current instant and a ClubSchedule into the
 * strings, figures, per-workout overviews and the filtered, position-ordered workout list that it
 * renders. Your own per-workout results come in through ownResults after each visible non-upcoming
 * row asks for them through onLoadOwnResult.
 */
package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight

import app.zenmerex.android.domain.BrandColour
import app.zenmerex.android.domain.CompletionDisplay
import app.zenmerex.android.domain.DistanceDisplay
import app.zenmerex.android.sync.BoardRow
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.LeaderEntry
import app.zenmerex.android.sync.ReleaseMode
import app.zenmerex.android.sync.ScheduleState
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.EmptyStateView
import app.zenmerex.android.ui.shared.InitialsAvatar
import app.zenmerex.android.ui.shared.LoadingRows
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.appBandedList
import app.zenmerex.android.ui.shared.bandHeader
import app.zenmerex.android.ui.shared.bandedPlainRow
import app.zenmerex.android.ui.shared.bandedRow
import app.zenmerex.android.ui.shared.bandedRows
import app.zenmerex.android.ui.shared.color

import com.composables.icons.lucide.List
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.TriangleAlert

import java.time.Instant
import java.util.UUID

/**
 * The series page: the summary head (title, subline, figures), then the
 * series' workouts, then the turnout board.
 */
@Composable
fun ClubSeriesView(
    series: SeriesSummary,
    state: SeriesBoardState,
    modifier: Modifier = Modifier,
    workouts: List<ClubWorkoutItem> = emptyList(),
    ownResults: Map<UUID, LeaderEntry> = emptyMap(),
    clubName: String? = null,
    clubColour: String? = null,
    timeZone: String? = null,
    pb5kSeconds: Int? = null,
    now: Instant = Instant.now(),
    isAdmin: Boolean = false,
    onOpenWorkout: (ClubWorkoutItem) -> Unit = {},
    onLoadOwnResult: (UUID) -> Unit = {},
) {
    // Kept across recompositions; rebuilt when the time zone changes.
    val schedule = remember(timeZone) { ClubSchedule.of(timeZone) }
    // The board's summary wins when loaded, but workout filtering and entry lookups below still
    // key on series.id, so both summaries are assumed to describe the same series.
    val board = state.series ?: series
    val rows = state.rows
    // Admins get every workout that has an entry in this series; members get only those open for
    // members at this instant, all ordered by entry position with position-less entries last.
    val places = seriesPlaces(workouts, series.id, isAdmin, now)
    val accent = BrandColour.color(clubColour)
    LazyColumn(modifier = modifier.appBandedList()) {
        // The summary head: the title, one subline, and the figures under it.
        bandedPlainRow(key = "head") {
            Column(
                verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
            ) {
                AppText(board.name, style = AppTheme.Typography.pageTitle)
                seriesSubline(board, schedule)?.let { line ->
                    AppText(
                        text = line,
                        style = AppTheme.Typography.subheadline,
                        color = AppTheme.Palette.textSecondary,
                    )
                }
                // The board size is passed only once the board has settled without failing, so
                // "Your place" reads "of N" only against a complete row count; while loading or
                // after a failure the tail is dropped.
                ClubFigureStrip(
                    figures = seriesFigures(
                        board,
                        boardSize = rows.size
                            .takeIf { state.settled && state !is SeriesBoardState.Failed },
                    ),
                    columns = 2,
                    modifier = Modifier.padding(top = AppTheme.Spacing.xs),
                )
            }
        }
        // The series' workouts; in sequence mode the latest open one is
        // marked as current.
        if (places.isNotEmpty()) {
            // Among open or always-open places, the highest position wins: with positions 1 and 2
            // open and 3 upcoming, place 2 is current; a null position counts as 0, and other
            // release modes mark nothing current.
            val current = if (board.releaseMode == ReleaseMode.Sequence) {
                places.filter {
                    val st = it.entry(series.id)?.state
                    st == ScheduleState.Open ||
                        st == ScheduleState.Always
                }
                    .maxByOrNull { it.entry(series.id)?.position ?: 0 }?.id
            } else null
            bandHeader(
                title = "The workouts",
                key = "band-places",
            )
            // Only the first workout row draws the leading rule, so the rule sits once between the
            // header and the list.
            places.forEachIndexed { index, workout ->
                bandedRow(
                    key = "place-${workout.id}",
                    leadingRule = index == 0,
                ) {
                    // Ask for your own result once the place is no longer upcoming.
                    LaunchedEffect(workout.id) {
                        // A missing entry also triggers the load, since only an explicit upcoming
                        // entry yields true; the effect is keyed on the workout id, so it runs
                        // again whenever the row re-enters composition.
                        if (workout.entry(series.id)?.isUpcoming != true) onLoadOwnResult(workout.id)
                    }
                    ClubWorkoutOverviewRow(
                        template = workout.asTemplate(),
                        overview = placeOverview(
                            workout, series.id, isCurrent = workout.id == current,
                            ownResults = ownResults, now, schedule,
                        ),
                        brandColour = clubColour,
                        pb5kSeconds = pb5kSeconds,
                        highlighted = workout.id == current,
                        onInspect = { onOpenWorkout(workout) },
                    )
                }
            }
        }
        bandHeader(
            title = "Turning up",
            detail = boardDetail(board, state),
            key = "band-turning-up",
        )
        // Branch order matters: rows show even if the state is Failed, a failure with no rows
        // beats the settled empty message, and anything unsettled shows the loading shimmer.
        when {
            // Rows are keyed by their position on the board together with rank and name, so two
            // rows sharing a rank and name still get distinct keys.
            rows.isNotEmpty() -> bandedRows(
                items = rows.withIndex().toList(),
                key = { (index, row) -> "$index-${row.rank}-${row.name}" },
            ) { (_, row) -> TurnoutRow(row, accent) }
            // A failed fetch is not "nobody's in yet".
            state is SeriesBoardState.Failed -> {
                // All three fallback branches share one key, since at most one of them is ever in
                // the list.
                bandedPlainRow(key = "board-empty") {
                    EmptyStateView(
                        icon = Lucide.TriangleAlert,
                        title = "Couldn't load the board.",
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
            state.settled -> bandedPlainRow(key = "board-empty") {
                EmptyStateView(
                    icon = Lucide.List,
                    title = "Nobody has finished one yet.",
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // Still loading: the shimmer, not "nobody".
            else -> bandedPlainRow(key = "board-empty") {
                LoadingRows()
            }
        }
    }
}

/** One participant: rank, avatar, name, a pip per workout, and the tally. */
@Composable
private fun TurnoutRow(row: BoardRow, accent: Color?) {
    // The " · you" suffix reaches the visible name and the spoken description, while the avatar
    // below still gets the bare name for its initials.
    var name = row.name
    if (row.isMe) name += " · you"
    // Children are merged and then their semantics are replaced by one description such as "3, Sam
    // · you, 2 of 4", so screen readers announce the row once instead of each text and pip.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.sm)
            .semantics(mergeDescendants = true) {}
            .clearAndSetSemantics {
                contentDescription = "${row.rank}, $name, ${row.shownDone} of ${row.shownOf}"
            },
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Tabular figures and a minimum column width keep ranks of different digit counts aligned
        // from row to row.
        AppText(
            text = row.rank.toString(),
            style = AppTheme.Typography.subheadline.copy(
                fontWeight = FontWeight.Bold,
                fontFeatureSettings = "tnum",
            ),
            color = AppTheme.Palette.textTertiary,
            modifier = Modifier.widthIn(min = AppTheme.Control.clubPlaceColumn),
        )
        InitialsAvatar(name = row.name, tint = AppTheme.Palette.textSecondary)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline),
        ) {
            AppText(
                text = name,
                style = AppTheme.Typography.subheadline.copy(
                    fontWeight = if (row.isMe) FontWeight.Bold else FontWeight.Medium,
                ),
            )
            row.note?.let { note ->
                AppText(
                    text = note,
                    style = AppTheme.Typography.caption,
                    color = AppTheme.Palette.textTertiary,
                )
            }
        }
        // One pip per shown workout, filled for those done.
        if (row.shownOf in 1..8) {
            val shownOf = row.shownOf
            // Pips appear only for 1 to 8 shown workouts; at 0 or above 8 the row falls back to
            // the text tally alone. For 2 done of 4, the first two pips take the accent (or the
            // primary text colour when there is no club colour) and the last two the track colour.
            Row(
                horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.tight),
                verticalAlignment = Alignment.Top,
            ) {
                for (index in 0 until shownOf) {
                    Box(
                        Modifier
                            .size(AppTheme.Control.turnoutPipWidth, AppTheme.Control.turnoutPipHeight)
                            .clip(RoundedCornerShape(AppTheme.Spacing.tight))
                            .background(
                                if (index < row.shownDone) accent ?: AppTheme.Palette.textPrimary
                                else AppTheme.Palette.track,
                            ),
                    )
                }
            }
        }
        // The tally never wraps, so it keeps its width while the weighted name column absorbs the
        // squeeze.
        AppText(
            text = "${row.shownDone}/${row.shownOf}",
            style = AppTheme.Typography.subheadline.copy(
                fontWeight = FontWeight.Bold,
                fontFeatureSettings = "tnum",
            ),
            maxLines = 1,
            softWrap = false,
        )
    }
}

/**
 * One subline under the title: the window first, then where the series
 * is — "3 of 4 out". Null when there is nothing to say.
 */
internal fun seriesSubline(summary: SeriesSummary, schedule: ClubSchedule): String? {
    // The schedule's formatted range is used when it produces one, else the summary's own window
    // text; the count part appears only when both counts are known and there is at least one
    // place, e.g. "… · 3 of 4 out".
    val parts = buildList {
        (schedule.range(summary.opensAt, summary.closesAt) ?: summary.window)
            ?.let(::add)
        if (summary.openedCount != null && summary.placeCount != null && summary.placeCount > 0) {
            add("${summary.openedCount} of ${summary.placeCount} out")
        }
    }
    // Null rather than an empty string when neither part is available, so the caller draws no
    // subline at all.
    return parts.takeIf { it.isNotEmpty() }?.joinToString(" · ")
}

/** The summary figures — yours first, then the club's. */
internal fun seriesFigures(summary: SeriesSummary, boardSize: Int?): List<ClubFigure> =
    buildList {
        // Measured against the opened workouts when known; the full count
        // otherwise.
        if (summary.doneSoFar != null && summary.openedCount != null) {
            // Both your done-so-far count and the opened count must be present; with only one, the
            // full-series count is used instead, e.g. "2 of 3" versus "2 of 8".
            add(
                ClubFigure(
                    value = summary.doneSoFar.toString(),
                    label = "Workouts completed by you",
                    tail = " of ${summary.openedCount}",
                ),
            )
        } else {
            add(
                ClubFigure(
                    value = summary.done.toString(),
                    label = "Workouts completed by you",
                    tail = " of ${summary.workoutCount}",
                ),
            )
        }
        // The place figure is added only when you have a rank, so the strip holds between two and
        // four figures.
        summary.myRank?.let { rank ->
            add(
                ClubFigure(
                    value = CompletionDisplay.ordinal(rank),
                    label = "Your place",
                    tail = boardSize?.let { " of $it" },
                ),
            )
        }
        // The completion figure is always present, using the so-far rate when known and the
        // overall club average otherwise.
        add(
            ClubFigure(
                value = CompletionDisplay.percent(
                    summary.clubSoFar ?: summary.clubAverage,
                ),
                label = "Club completion rate",
            ),
        )
        // Metres are shown as kilometres with the tail " erged", and only when the club total is
        // known.
        summary.clubMeters?.let { meters ->
            add(
                ClubFigure(
                    value = DistanceDisplay.weekKilometres(meters),
                    label = "Club total",
                    tail = " erged",
                ),
            )
        }
    }

/**
 * The overview for one place in the series: its schedule status and, once
 * it is no longer upcoming, your result.
 */
internal fun placeOverview(
    w: ClubWorkoutItem,
    seriesId: UUID,
    isCurrent: Boolean,
    ownResults: Map<UUID, LeaderEntry>?,
    now: Instant,
    schedule: ClubSchedule,
): ClubOverview {
    // The entry may be null when the workout has no entry for this series; every use below copes
    // with that.
    val e = w.entry(seriesId)
    val facts = buildList {
        // The schedule status comes first, so it precedes the time among the trailing facts.
        placeStatus(w, e, isCurrent, now, schedule)?.let(::add)
        // Your time, once you've done it.
        val time = if (e?.isUpcoming != true) {
            // The synced result when there is one; otherwise the separately
            // loaded one.
            val mine = w.myResult
            // A synced result takes precedence even when it is not done or has an empty value, in
            // which case no time is shown and the separately loaded result is not consulted.
            if (mine != null) mine.valueStr?.takeIf { mine.done && it.isNotEmpty() }
            else ownResults?.get(w.id)?.valueStr
        } else null
        // Only a non-null time adds the done fact; an upcoming place never gets one.
        if (time != null) add(ClubOverview.Fact("You ✓ $time", ClubOverview.Tone.Done))
    }
    // The place number is null and nothing is dimmed when there is no entry; only an upcoming
    // entry dims the row.
    return ClubOverview(
        place = e?.position,
        trailing = facts,
        dimmed = e?.isUpcoming == true,
        replacesBar = w.grandPrixLine,
    )
}

/** Not open, closed, opens, or until-with-a-tone. */
private fun placeStatus(
    w: ClubWorkoutItem,
    e: ClubSeriesEntry?,
    isCurrent: Boolean,
    now: Instant,
    schedule: ClubSchedule,
): ClubOverview.Fact? {
    // Without an entry the status depends only on availability: an available workout gets no
    // status fact.
    if (e == null) return if (w.available) null else ClubOverview.Fact("Not open")
    return when (e.state) {
        ScheduleState.Closed -> ClubOverview.Fact("Closed")
        // An entry with no known state yields no status fact.
        null -> null
        // An upcoming entry with no opening time also yields nothing, since there is no moment to
        // show.
        ScheduleState.Upcoming -> e.opensAt?.let { opensAt ->
            ClubOverview.Fact("Opens ${schedule.moment(opensAt, now, weekday = false)}")
        }
        // Closing time decides the fact; the tone prefers Soon over Current, so a current place
        // that closes today is still shown as Soon.
        ScheduleState.Open, ScheduleState.Always -> when {
            e.closesAt != null -> ClubOverview.Fact(
                "Until ${schedule.moment(e.closesAt, now, weekday = false)}",
                when {
                    e.closesToday(now, schedule) -> ClubOverview.Tone.Soon
                    isCurrent -> ClubOverview.Tone.Current
                    else -> ClubOverview.Tone.Muted
                },
            )
            // Without a closing time, only an always-open place says "Open"; a plain open place
            // with no closing time shows nothing.
            e.state == ScheduleState.Always -> ClubOverview.Fact("Open")
            else -> null
        }
    }
}

/** The board band's detail: progress through the opened places, else the board size. */
private fun boardDetail(series: SeriesSummary, state: SeriesBoardState): String? {
    return when {
        // With 3 places opened and a current or next workout, the detail reads "of the 3 out so
        // far"; with neither it drops "so far"; an opened count of 0 falls through to the row
        // count.
        series.openedCount != null && series.openedCount > 0 -> {
            // "So far" only while a workout is current or one is next.
            val live = series.currentWorkoutIds.isNotEmpty() || series.nextWorkoutId != null
            "of the ${series.openedCount} out${if (live) " so far" else ""}"
        }
        // The fallback is the bare number of board rows, e.g. "12", and null for an empty board.
        state.rows.isNotEmpty() -> state.rows.size.toString()
        else -> null
    }
}

/** The series' own workouts in series order; members see only the open ones. */
internal fun seriesPlaces(
    all: List<ClubWorkoutItem>,
    seriesId: UUID,
    isAdmin: Boolean,
    now: Instant,
): List<ClubWorkoutItem> = all
    .filter { it.entry(seriesId) != null }
    .filter { isAdmin || it.isOpenForMembers(seriesId, now) }
    .sortedBy { it.entry(seriesId)?.position ?: Int.MAX_VALUE }
