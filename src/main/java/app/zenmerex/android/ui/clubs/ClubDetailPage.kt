package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import app.zenmerex.android.domain.CompletionDisplay
import app.zenmerex.android.sync.ClubSummary
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.LeaderEntry
import app.zenmerex.android.sync.ReleaseMode
import app.zenmerex.android.sync.ScheduleState
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.ButtonSize
import app.zenmerex.android.ui.shared.ButtonVariant
import app.zenmerex.android.ui.shared.NavigationChevron
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.bandHeader
import app.zenmerex.android.ui.shared.bandedPlainRow
import app.zenmerex.android.ui.shared.bandedRow
import java.time.Instant
import java.util.UUID

/**
 * LazyColumn content for a club's detail page: one section per
 * series plus an always-open section.
 */
internal class ClubDetailPage(
    val club: ClubSummary,
    val state: ClubDetailState,
    val actions: ClubDetailActions,
    val pb5kSeconds: Int?,
    val ownResults: Map<UUID, LeaderEntry>?,
    val now: Instant,
    val schedule: ClubSchedule,
    val name: String,
    // Threaded through to WorkoutRow -> ClubWorkoutOverviewRow.
    val colour: String?,
    // Admins see every workout regardless of its schedule state.
    val isAdmin: Boolean,
    // Called when an admin removes a workout; offered only where
    // offersRemoval allows it.
    val onRemove: (ClubWorkoutItem) -> Unit,
    val removed: List<ClubWorkoutItem> = emptyList(),
) {

    val workouts = state.workouts
    fun LazyListScope.seriesSection(s: SeriesSummary) {
        // The series' current workouts; members only see the ones open to them.
        val rows = s.currentWorkoutIds
            .mapNotNull { wid -> workouts.firstOrNull { it.id == wid } }
            .filter { isAdmin || it.isOpenForMembers(s.id, now) }
        // A closing day shared by all rows is shown once in the header.
        val shared = sharedClosing(rows, s.id)
        val current = currentId(s, rows)
        bandHeader(s.name, seriesDetail(s, shared), "band-series-${s.id}")
        rows.forEachIndexed { index, w ->
            bandedRow("series-${s.id}-${w.id}", leadingRule = index == 0) {
                WorkoutRow(
                    w = w,
                    seriesId = s.id,
                    overview = seriesOverview(w, s, shared, w.id == current),
                    highlighted = w.id == current,
                )
            }
        }
        // When no rows are visible, the link row opens the band.
        bandedRow("series-link-${s.id}", leadingRule = rows.isEmpty()) {
            SeriesLinkRow(s)
        }
    }

    // The header detail: progress ("x of y", "so far" while the series
    // still has current or upcoming workouts) and the shared closing.
    fun seriesDetail(s: SeriesSummary, sharedClosing: Instant?): String {
        val parts = ArrayList<String>()
        val doneSoFar = s.doneSoFar
        val openedCount = s.openedCount
        // The "so far" form needs both counts and at least one opened workout. Otherwise it falls
        // back to done of the total, e.g. "3 of 5 so far" versus "2 of 8".
        if (doneSoFar != null && openedCount != null && openedCount > 0) {
            val open = s.currentWorkoutIds.isNotEmpty() || s.nextWorkoutId != null
            val suffix = if (open) " so far" else ""
            parts.add("$doneSoFar of $openedCount$suffix")
        } else {
            parts.add("${s.done} of ${s.workoutCount}")
        }
        if (sharedClosing != null) parts.add("until ${schedule.moment(sharedClosing, now, false)}")
        return parts.joinToString(" · ")
    }

    /**
     * The closing instant all rows share (same day), or null when
     * there is at most one row, the first row has no closing, or the
     * rows close on different days.
     */
    fun sharedClosing(rows: List<ClubWorkoutItem>, seriesId: UUID): Instant? {
        // A single row keeps its closing in its own overview instead of moving it to the header.
        if (rows.size <= 1) return null
        val first = rows.first().entry(seriesId)?.closesAt ?: return null
        return if (rows.all { r ->
                val c = r.entry(seriesId)?.closesAt
                // Every row needs a closing on the same day as the first row. One row without a
                // closing disables the shared header value.
                c != null && schedule.sameDay(c, first)
            }
        ) first else null
    }

    /**
     * The workout to highlight as current: in sequence-released series
     * the row with the highest position; other modes have none.
     */
    fun currentId(s: SeriesSummary, rows: List<ClubWorkoutItem>): UUID? {
        if (s.releaseMode != ReleaseMode.Sequence) return null
        // Rows without an entry position count as 0. Among equal positions the first row wins, and
        // an empty list gives null.
        return rows.maxByOrNull { it.entry(s.id)?.position ?: 0 }?.id
    }

    /**
     * Overview for a series row: the base overview, the placing's done
     * percent when present and, for sequences, the "pos / count" line.
     */
    fun seriesOverview(
        w: ClubWorkoutItem,
        s: SeriesSummary,
        sharedClosing: Instant?,
        isCurrent: Boolean,
    ): ClubOverview {
        val entry = w.entry(s.id)
        var overview = baseOverview(w, entry, sharedClosing, isCurrent)
        val placement = w.placement(s.id)
        // The placing's percent replaces the percent that baseOverview took from the workout
        // itself.
        placement?.donePercent?.let { overview = overview.copy(figure = CompletionDisplay.percent(it)) }
        // The entry's place count wins; the series' one is the fallback.
        val pos = entry?.position
        // Only sequence rows with a position replace the text. Position 2 with a place count of 5
        // gives "2 / 5", and with no place count it gives just "2".
        if (s.releaseMode == ReleaseMode.Sequence && pos != null) {
            val n = entry?.placeCount ?: s.placeCount
            overview = overview.copy(eyebrow = if (n != null) "$pos / $n" else "$pos")
        }
        return overview
    }

    @Composable
    fun SeriesLinkRow(s: SeriesSummary) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(role = Role.Button, onClick = { actions.openSeries(s) })
                .heightIn(min = AppTheme.Control.actionRowHeight)
                .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.xs)
                .semantics {
                    contentDescription = "Series ${s.name}"
                },
            horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val muted = AppTheme.Palette.textSecondary
            val body = AppTheme.Palette.textPrimary
            // Admins also see the title of the next workout.
            val ahead = s.nextOpensAt
            // Non-admins never get the title, so they see only "Next opens …".
            val title = if (!isAdmin) null
                else workouts.firstOrNull { it.id == s.nextWorkoutId }?.title
            val body2 = buildAnnotatedString {
                if (ahead != null && title != null) {
                    append("Next: ")
                    withStyle(SpanStyle(body, fontWeight = FontWeight.Bold)) { append(title) }
                    append(" opens ${schedule.day(ahead)}")
                } else if (ahead != null) {
                    append("Next opens ${schedule.day(ahead)}")
                } else {
                    // With no next opening, the series' range is shown, then its window, and
                    // finally an empty text.
                    append(schedule.range(s.opensAt, s.closesAt) ?: s.window ?: "")
                }
            }
            BasicText(
                body2,
                modifier = Modifier.weight(1f),
                style = AppTheme.Typography.subheadline.copy(color = muted),
            )
            AppText(
                text = "Series",
                style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
                color = body,
            )
            NavigationChevron()
        }
    }

    /** True once the server sends a schedule state for any workout. */
    val serverSendsSchedule: Boolean
        get() = workouts.any { it.state != null }
    val alwaysOpen: List<ClubWorkoutItem>
        get() = if (!serverSendsSchedule) {
            // Without schedule states, admins see everything and members
            // only the workouts the server marks available.
            if (isAdmin) workouts else workouts.filter { it.available }
        } else {
            // Workouts in no series (or by their own entry) that are
            // always open or open now.
            workouts.filter { w ->
                val standing = if (w.isInNoSeries) w.entry(null) else w.ownEntry(now)
                // Only Always and Open qualify. A missing entry or any other state leaves the
                // workout out of this section.
                standing?.state == ScheduleState.Always || standing?.state == ScheduleState.Open
            }
        }

    fun LazyListScope.alwaysOpenSection() {
        val rows = alwaysOpen
        // Removed workouts (with undo) are shown to admins only.
        val shownRemoved = if (isAdmin) removed else emptyList()
        // The header also appears for a club with no series, so the empty-state row below still
        // sits under a header.
        if (rows.isNotEmpty() || shownRemoved.isNotEmpty() || state.series.isEmpty()) {
            bandHeader(
                if (serverSendsSchedule) "Always open" else "Club workouts",
                if (rows.isEmpty()) null
                    else "${rows.size} club workout${if (rows.size == 1) "" else "s"}",
                "band-always",
            )
        }
        if (rows.isEmpty()) {
            if (state.settled) {
                // Once loading has settled, the empty message appears only for a club without
                // series. A club with series gets no row here.
                if (state.series.isEmpty()) {
                    bandedPlainRow("always-empty") {
                        InsetText(
                            "No club workouts yet.",
                            Modifier.fillMaxWidth().padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.sm),
                        )
                    }
                }
            } else {
                bandedPlainRow("always-loading") {
                    InsetText(
                        "Loading workouts…",
                        Modifier.fillMaxWidth().padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.xs),
                    )
                }
            }
        }
        rows.forEachIndexed { index, w ->
            bandedRow("always-${w.id}", leadingRule = index == 0) {
                WorkoutRow(w = w, seriesId = null, overview = alwaysOpenOverview(w), highlighted = false)
            }
        }
        shownRemoved.forEachIndexed { index, w ->
            bandedRow("removed-${w.id}", leadingRule = rows.isEmpty() && index == 0) {
                RemovedRow(w = w)
            }
        }
    }

    /**
     * The workout's own entry at now is preferred, and the entry outside any series is the
     * fallback.
     */
    fun alwaysOpenOverview(w: ClubWorkoutItem): ClubOverview =
        baseOverview(w, w.ownEntry(now) ?: w.entry(null), null, false)

    /**
     * The overview shared by all rows: own result, status (or done /
     * not rowed yet), completion percent and the Grand Prix line.
     */
    fun baseOverview(
        w: ClubWorkoutItem,
        entry: ClubSeriesEntry?,
        sharedClosing: Instant?,
        isCurrent: Boolean,
    ): ClubOverview {
        val verdict = w.myResult
        val result = ownResults?.get(w.id)
        // A verdict with an empty value also hides the cached result, because the cached result is
        // used only when there is no verdict at all.
        val you = run {
            // The server result leads; the cached own result is used
            // only when the server sent none.
            verdict?.valueStr?.takeIf { it.isNotEmpty() }
                ?: result?.valueStr?.takeIf { verdict == null && it.isNotEmpty() }
        }
        // A status fact takes precedence over done / not rowed yet.
        val status = status(w, entry, sharedClosing, isCurrent)
        // A cached own result counts as done only when the server sent no verdict. A verdict that
        // is not done stays not done even when a cached result exists.
        val done = verdict?.done == true || (verdict == null && result != null)
        // A verdict that is neither done nor carrying a status leaves the trailing line empty
        // rather than saying "not rowed yet".
        val noResultLine = if (status != null) {
            listOf(status)
        } else if (done) {
            listOf(ClubOverview.Fact("done", ClubOverview.Tone.Done))
        } else if (verdict == null) {
            listOf(ClubOverview.Fact("not rowed yet"))
        } else emptyList()
        val grandPrix = w.grandPrixLine
        val percent = w.donePercent?.let { CompletionDisplay.percent(it) }
        return ClubOverview(
            belowBar = you?.let { ClubOverview.Fact("You · $it", ClubOverview.Tone.Done) },
            figure = percent,
            trailing = noResultLine,
            replacesBar = grandPrix,
        )
    }

    /**
     * The closing moment while the entry isn't closed (unless the
     * section header already shows the same day); otherwise, for an
     * unavailable workout without schedule state, when it opens.
     */
    fun status(
        w: ClubWorkoutItem,
        entry: ClubSeriesEntry?,
        sharedClosing: Instant?,
        isCurrent: Boolean,
    ): ClubOverview.Fact? {
        val closes = entry?.closesAt
        if (closes != null && entry.state != ScheduleState.Closed) {
            // When the header already shows this closing day, no status is returned at all, so the
            // row also skips the opening text below.
            if (sharedClosing != null && schedule.sameDay(sharedClosing, closes)) return null
            // A closing today gives the Soon tone, which wins over the Current tone of the
            // highlighted row.
            val soon = entry.closesToday(now, schedule)
            return ClubOverview.Fact(
                "until ${schedule.moment(closes, now, false)}",
                if (soon) ClubOverview.Tone.Soon
                else if (isCurrent) ClubOverview.Tone.Current else ClubOverview.Tone.Muted,
            )
        }
        // Any schedule state on the entry, or an available workout, adds no status. Otherwise the
        // row reads "opens <window>", or "not open" when there is no window.
        if (entry?.state != null || w.available) return null
        return ClubOverview.Fact(w.window?.let { "opens $it" } ?: "not open")
    }

    @Composable
    fun WorkoutRow(
        w: ClubWorkoutItem,
        seriesId: java.util.UUID?,
        overview: ClubOverview,
        highlighted: Boolean,
    ) {
        // Load the own result for this row's workout.
        LaunchedEffect(w.id) { actions.loadOwnResult(w.id) }
        // Removal is offered only when offersRemoval allows it for this admin flag and series.
        // Otherwise no remove action is passed.
        ClubWorkoutOverviewRow(
            template = w.asTemplate(),
            overview = overview,
            brandColour = colour,
            pb5kSeconds = pb5kSeconds,
            highlighted = highlighted,
            onInspect = { actions.openWorkout(w, seriesId) },
            onLongPress = if (offersRemoval(isAdmin, seriesId)) {
                { onRemove(w) }
            } else null,
            longPressLabel = "Remove",
        )
    }

    @Composable
    fun RemovedRow(w: ClubWorkoutItem) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = AppTheme.Control.actionRowHeight)
                .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.xs),
            horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppText(
                text = removedLine(w.title),
                modifier = Modifier.weight(1f),
                style = AppTheme.Typography.subheadline,
                color = AppTheme.Palette.inkMuted,
            )
            // Undo stays disabled while the actions report busy.
            AppButton(
                text = "Undo",
                onClick = { actions.restoreWorkout(w) },
                variant = ButtonVariant.Ghost,
                size = ButtonSize.Small,
                modifier = Modifier.semantics {
                    contentDescription = "Undo removing ${w.title}"
                },
                enabled = !actions.busy,
            )
        }
    }
}
