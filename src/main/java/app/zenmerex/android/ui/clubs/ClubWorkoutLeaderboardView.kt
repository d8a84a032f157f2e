/*
 * Builds the screen for one club workout: a header, a ranked leaderboard, and a table of each
 * rower's result per interval. ClubWorkoutLeaderboardView takes the board from the
 * LeaderboardState and uses its size both for the header's count and for the section detail.
 * ClubResultsTable either shows preview results or loads results from the SyncClient, and it loads
 * again each time a different option is picked. ResultsGrid lays out those results in a custom
 * Layout that sizes columns and rows to their widest and tallest cells. During measuring it
 * records the y positions of the row boundaries, and a drawBehind uses them to draw the hairlines.
 * metaLine builds the header's summary line from the workout's rules and how many have rowed it.
 */
package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.ClubWorkoutResults
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.ui.library.LeaderRowView
import app.zenmerex.android.ui.shared.AppMenuChip
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.EmptyStateView
import app.zenmerex.android.ui.shared.HairlineDivider
import app.zenmerex.android.ui.shared.LoadingRows
import app.zenmerex.android.ui.shared.SectionBand
import app.zenmerex.android.ui.shared.appSectionBody
import app.zenmerex.android.ui.shared.appGround
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Trophy
import java.util.UUID
import androidx.compose.runtime.LaunchedEffect

/**
 * A club workout's leaderboard: a header with the workout's context, the board
 * (passed through [markedBoard] so the caller's own rank is marked), and the
 * interval-by-interval results table below it.
 *
 * Before `settled` an empty board shows loading rows; once settled with no
 * rows it shows an empty state.
 */
@Composable
fun ClubWorkoutLeaderboardView(
    workout: ClubWorkoutItem,
    state: LeaderboardState,
    modifier: Modifier = Modifier,
    clubName: String? = null,
    memberCount: Int? = null,
    /** The viewer's own 5k PB, handed to each leaderboard row. */
    pb5kSeconds: Int? = null,
    clubId: UUID? = null,
    client: SyncClient? = null,
    previewResults: ClubWorkoutResults? = null, // when set, the results fetch is skipped
) {
    // The board is worked out again on every recomposition, and its size drives the header count,
    // the band detail and the choice between empty, loading and listed rows.
    val board = markedBoard(state.board, workout.myResult?.rank)
    Column(
        modifier = modifier.fillMaxWidth().appGround().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // boardCount only matters to metaLine when the workout carries no doneCount of its own.
        Header(workout = workout, boardCount = board.size, clubName = clubName, memberCount = memberCount)

        // The detail reads "1 result" for one entry, "3 results" for three, and is blank while the
        // board is empty.
        SectionBand(
            title = "Leaderboard",
            detail = if (board.isEmpty()) "" else "${board.size} result${if (board.size == 1) "" else "s"}",
        )
        Column(
            modifier = Modifier.fillMaxWidth().appSectionBody(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            if (board.isEmpty()) {
                if (state.settled) {
                    EmptyStateView(
                        icon = Lucide.Trophy,
                        title = "Nobody has rowed it yet.",
                        message = "The first result opens the board.",
                        modifier = Modifier.fillMaxWidth().padding(vertical = AppTheme.Spacing.md),
                    )
                } else {
                    LoadingRows()
                }
            } else {
                // A divider goes between entries but not above the first, so n entries get n − 1
                // dividers.
                board.forEachIndexed { index, entry ->
                    if (index > 0) HairlineDivider()
                    LeaderRowView(entry, pb5kSeconds = pb5kSeconds)
                }
            }
        }

        // The table draws nothing until it has results with columns, so the page can end at the
        // leaderboard.
        ClubResultsTable(clubId = clubId, workoutId = workout.id, client = client, preview = previewResults)
    }
}

/**
 * The interval-by-interval results table. Uses [preview] when given, otherwise
 * loads the results for the club workout through [client]. A picker appears
 * when the results offer more than one option. Nothing is shown while there
 * are no results or no columns.
 */
@Composable
fun ClubResultsTable(
    clubId: UUID?,
    workoutId: UUID,
    modifier: Modifier = Modifier,
    client: SyncClient? = null,
    preview: ClubWorkoutResults? = null,
) {
    // Both states are keyed on workoutId, so moving to another workout drops the old results and
    // the old pick instead of showing them under the new title.
    var loaded by remember(workoutId) { mutableStateOf<ClubWorkoutResults?>(null) }
    var picked by remember(workoutId) { mutableStateOf<String?>(null) }
    // The effect restarts whenever the pick changes, and restarting cancels any fetch still
    // running for the previous pick. Because preview is not a key, a change to preview alone does
    // not restart it.
    LaunchedEffect(workoutId, picked) {
        if (preview != null || clubId == null) return@LaunchedEffect
        client ?: return@LaunchedEffect
        // A failed fetch is ignored; the last loaded results stay.
        runCatching {
            client.fetchClubWorkoutResults(clubId, workoutId, picked)
        }.getOrNull()?.let { loaded = it }
    }
    // Preview results always win over loaded ones, even after a fetch has finished.
    val results = preview ?: loaded
    if (results == null || results.columns.isEmpty()) return
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SectionBand(
            title = "Interval by interval",
            detail = if (results.split) "splits of the piece" else results.metricLabel,
        )
        Column(
            modifier = Modifier.fillMaxWidth().appSectionBody().padding(bottom = AppTheme.Spacing.lg),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
            horizontalAlignment = Alignment.Start,
        ) {
            // A picker only when there is a choice to make.
            if (results.options.size > 1) {
                // The chip shows the selection echoed back in the results, not the local pick.
                // Choosing an option sets picked, which starts a new fetch, and the old table
                // stays on screen until that fetch returns. A value with no matching label is
                // shown as it is.
                AppMenuChip(
                    options = results.options.map { it.value },
                    optionLabel = { v -> results.options.firstOrNull { it.value == v }?.label ?: v },
                    selection = results.picked,
                    onSelect = { picked = it },
                    accessibilityName = "Results from",
                )
            }
            // The check is on rows, not columns, so a choice with columns but no rows still shows
            // the band and the picker.
            if (results.rows.isEmpty()) {
                // The picker above stays, so another choice can still be made.
                AppText(
                    "Nobody has a result here yet.",
                    style = AppTheme.Typography.subheadline,
                    color = AppTheme.Palette.inkMuted,
                )
            } else {
                // A wide grid scrolls sideways.
                Box(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    contentAlignment = Alignment.TopStart,
                ) {
                    ResultsGrid(r = results)
                }
            }
        }
    }
}

/**
 * Each row has one cell for the place, one for the name, and one per interval column. With 3
 * intervals that makes 5 cells per row. Every row, the header row included, must emit exactly that
 * many children, because the layout finds a cell by row × columns + column.
 */
@Composable
private fun ResultsGrid(r: ClubWorkoutResults) {
    val columns = r.columns.size + 2
    val hairline = AppTheme.Palette.hairline
    // Row boundaries for the hairlines, recorded by the layout pass and drawn
    // behind the grid; the list is written before the first draw.
    val rules = remember { mutableListOf<Int>() }
    val headStyle = AppTheme.Typography.caption.copy(fontWeight = FontWeight.SemiBold)
    Layout(
        modifier = Modifier
            .padding(vertical = AppTheme.Spacing.xs)
            .drawBehind {
                // Each rule is a full-width rect centred on its recorded y. Since the drawBehind
                // comes after the padding, it draws in the same coordinate space the layout placed
                // the rows in.
                val w = AppTheme.Spacing.hairline.toPx()
                rules.forEach { y -> drawRect(color = hairline, topLeft = Offset(0f, y - w / 2), size = Size(size.width, w)) }
            }
            .semantics { contentDescription = "Results, interval by interval" },
        content = {
            // Header row: blank over the place column, then the name and one
            // label (with optional sub-label) per interval column.
            AppText(text = "", style = headStyle)
            AppText(text = "Name", style = headStyle, color = AppTheme.Palette.inkMuted)
            r.columns.forEach { col ->
                Column(horizontalAlignment = Alignment.End) {
                    // The label and sub-label are wrapped in one Column so the header still counts
                    // as a single child per column.
                    AppText(text = col.label, style = headStyle, color = AppTheme.Palette.inkMuted)
                    col.sub?.let { AppText(text = it, style = headStyle, color = AppTheme.Palette.inkFaint) }
                }
            }
            r.rows.forEach { row ->
                AppText(
                    text = row.place?.toString() ?: "–",
                    style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold, fontFeatureSettings = "tnum"),
                )
                // The name and note share one Column so together they fill a single grid cell.
                Column {
                    AppText(
                        text = row.name + if (row.isMe) " · you" else "",
                        style = AppTheme.Typography.subheadline.copy(fontWeight = if (row.isMe) FontWeight.Bold else FontWeight.SemiBold),
                        maxLines = 1,
                        softWrap = false,
                    )
                    if (row.note.isNotEmpty()) AppText(text = row.note, style = AppTheme.Typography.caption2, color = AppTheme.Palette.inkFaint)
                }
                // The loop runs over the column indices rather than row.cells, so a short row
                // still emits a full set of children, with "–" standing in for missing cells.
                // Cells past the column count are ignored.
                r.columns.indices.forEach { i ->
                    val cell = row.cells.getOrNull(i)
                    Column(horizontalAlignment = Alignment.End) {
                        AppText(
                            text = cell?.total ?: "–",
                            style = AppTheme.Typography.subheadline.copy(fontWeight = if (cell?.best == true) FontWeight.Bold else FontWeight.Normal, fontFeatureSettings = "tnum"),
                            maxLines = 1,
                            softWrap = false,
                        )
                        cell?.gap?.let { AppText(text = it, style = AppTheme.Typography.caption2.copy(fontFeatureSettings = "tnum"), color = AppTheme.Palette.inkFaint) }
                    }
                }
            }
        },
    ) { measurables, constraints ->
        val hGap = AppTheme.Spacing.md.roundToPx()
        // The gap is twice xs, so it is always even and halves exactly around each rule.
        val vGap = AppTheme.Spacing.xs.roundToPx() * 2
        // Children are measured with no bounds, so each takes its natural width. Since names do
        // not wrap, a wide grid grows past the screen and relies on the horizontal scroll around
        // it.
        val placeables = measurables.map { it.measure(Constraints()) }
        // The header row is counted as a row. The caller shows the grid only when there are
        // columns and result rows, so there are at least two rows, and the maxOf calls below never
        // run over an empty range.
        val rows = placeables.size / columns
        val colWidth = IntArray(columns) { c -> (0 until rows).maxOf { placeables[it * columns + c].width } }
        val rowHeight = IntArray(rows) { r0 -> (0 until columns).maxOf { placeables[r0 * columns + it].height } }
        // For example, column widths 20, 100 and 50 with a 12 px gap give 170 + 24 = 194 px.
        val width = colWidth.sum() + hGap * (columns - 1)
        val height = rowHeight.sum() + vGap * (rows - 1)
        rules.clear()
        var ruleY = 0
        // The list is cleared and rebuilt on each measure, with one rule below every row except
        // the last. For row heights 30, 40, 40 and a gap of 8, the rules land at 34 and 82. Those
        // are the midpoints between where row 0 ends (30) and row 1 begins (38), and between where
        // row 1 ends (78) and row 2 begins (86).
        for (r0 in 0 until rows - 1) {
            ruleY += rowHeight[r0] + vGap / 2
            rules.add(ruleY)
            ruleY += vGap / 2
        }
        // When the parent demands a minimum width, the grid reports it, but the columns are still
        // packed from the left.
        layout(maxOf(width, constraints.minWidth), height) {
            var y = 0
            for (r0 in 0 until rows) {
                var x = 0
                for (c in 0 until columns) {
                    val p = placeables[r0 * columns + c]
                    // Metric cells right-align on their numbers; the first two
                    // columns stay flush left.
                    val inset = if (c < 2) 0 else colWidth[c] - p.width
                    p.placeRelative(x + inset, y)
                    x += colWidth[c] + hGap
                }
                y += rowHeight[r0] + vGap
            }
        }
    }
}

/**
 * Stacks the workout title, the club name when one is given, and the metaLine summary.
 */
@Composable
private fun Header(workout: ClubWorkoutItem, boardCount: Int, clubName: String?, memberCount: Int?) {
    Column(
        modifier = Modifier.fillMaxWidth().appSectionBody().padding(vertical = AppTheme.Spacing.sm),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
        horizontalAlignment = Alignment.Start,
    ) {
        AppText(workout.title, style = AppTheme.Typography.title2.copy(fontWeight = FontWeight.Bold))
        clubName?.let {
            AppText(it, style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold), color = AppTheme.Palette.textSecondary)
        }
        AppText(
            metaLine(workout, boardCount, memberCount),
            style = AppTheme.Typography.caption,
            color = AppTheme.Palette.textSecondary,
        )
    }
}

/** Counting rule · scoring rule · how many have rowed it, skipping empty parts. */
fun metaLine(workout: ClubWorkoutItem, boardCount: Int, memberCount: Int?): String {
    val parts = mutableListOf<String>()
    if (workout.countingRule.isNotEmpty()) parts.add(workout.countingRule)
    if (workout.scoringRule.isNotEmpty()) parts.add(workout.scoringRule)
    // A doneCount sent with the workout is used ahead of the number of board entries.
    val done = workout.doneCount ?: boardCount
    when {
        // A known member count always wins, even when nobody has rowed it, as in "0 of 12 have
        // rowed it". Without one, the count only appears when at least one person has rowed it. If
        // both rules are empty and nobody has rowed it, the result is the empty string.
        memberCount != null && memberCount > 0 -> parts.add("$done of $memberCount have rowed it")
        done > 0 -> parts.add(if (done == 1) "1 has rowed it" else "$done have rowed it")
    }
    return parts.joinToString(" · ")
}
