package app.zenmerex.android.ui.library

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

import app.zenmerex.android.domain.AttemptDelta
import app.zenmerex.android.domain.DistanceDisplay
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.IntensityBand
import app.zenmerex.android.domain.LiveFormat
import app.zenmerex.android.domain.PaceMath
import app.zenmerex.android.domain.PowerDisplay
import app.zenmerex.android.domain.PowerMath
import app.zenmerex.android.domain.WorkoutScoring
import app.zenmerex.android.sync.StructureToken
import app.zenmerex.android.sync.WorkoutAttempt
import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.AppPress
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.appPressHighlight
import app.zenmerex.android.ui.shared.needsStackedLayout
import app.zenmerex.android.ui.shared.trimLineLeading

import com.composables.icons.lucide.ChevronRight
import com.composables.icons.lucide.Lucide

import java.util.Locale

import kotlin.math.max

// Font feature setting for tabular (fixed-width) figures.
const val TABULAR_FIGURES = "tnum"

// The attempt list of a recurring workout: stacked row cards on narrow layouts, a spanned grid otherwise.
@Composable
fun AttemptsTableView(
    attempts: List<WorkoutAttempt>,
    metric: WorkoutScoring.Metric,
    // 5k benchmark in tenths of a second; null or non-positive leaves every band unplaceable.
    pb5kSeconds: Int?,
    modifier: Modifier = Modifier,
    // Session id of the single open row.
    expanded: String? = null,
    // Null keeps rows static; otherwise a tap reports the session id to open, or null to close the open row.
    onExpand: ((String?) -> Unit)? = null,
    expansion: (@Composable (WorkoutAttempt) -> Unit)? = null,
    // The attempt the table is anchored on; its row never expands.
    reading: WorkoutAttempt? = null,
    // In the grid, drops the pace and heart-rate columns.
    compact: Boolean = false,
    workoutErgType: ErgType? = null,
    writesVersions: Boolean? = null,
    // Benchmark for an attempt raced on a different erg type than the workout's.
    benchmarkForErg: (ErgType) -> Int? = { null },
) {
    val table = AttemptsTable(attempts, reading, workoutErgType, writesVersions)
    if (LocalDensity.current.needsStackedLayout) {
        // Stacked layout: one row card per attempt, its expansion directly below it.
        Column(
            modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
            horizontalAlignment = Alignment.Start,
        ) {
            for (attempt in attempts) {
                val isReading = table.isReading(attempt)
                val tapped = if (onExpand != null && !isReading) {
                    // Keyed on expanded so the lambda sees the row that is currently open. Tapping
                    // the open row sends null, which closes it.
                    val toggle: () -> Unit = remember(onExpand, expanded, attempt) {
                        { onExpand(if (expanded == attempt.sessionId) null else attempt.sessionId) }
                    }
                    Modifier.plainTap(toggle)
                } else {
                    Modifier
                }
                val bench = gradingBenchmark(attempt, workoutErgType, pb5kSeconds, benchmarkForErg)
                val band = attemptBand(attempt, bench)
                // The reference row itself shows no delta.
                val delta = if (table.isReference(attempt)) {
                    null
                } else {
                    table.reference(attempt)?.let { AttemptDelta.of(attempt.metric, scoredValue(it), scoredValue(attempt)) }
                }
                AttemptRowView(attempt, tapped, band, isReading, delta)
                if (expanded == attempt.sessionId) {
                    expansion?.invoke(attempt)
                }
            }
        }
        // Returns so the grid isn't also composed below the stacked cards.
        return
    }
    AttemptsGrid(table, metric, expanded, onExpand, expansion, compact, modifier)
}

// The value deltas compare: smart average watts for power attempts that have it, otherwise the raw value.
fun scoredValue(attempt: WorkoutAttempt?): Double? {
    if (attempt == null) return null
    // Power attempts without a smart average fall back to the raw value, matching tableResultText.
    if (attempt.metric == "power" && attempt.smartAvgWatt != null) return attempt.smartAvgWatt.toDouble()
    return attempt.value
}

// A row's intensity band: its average pace (or the pace converted from its average watts) against the 5k benchmark.
// No benchmark, or neither a positive pace nor positive watts, reads unplaceable.
fun attemptBand(attempt: WorkoutAttempt, pb5kSeconds: Int?): IntensityBand {
    if (pb5kSeconds == null || pb5kSeconds <= 0) return IntensityBand.Unplaceable
    // A positive average pace wins. Watts are converted only when the pace is missing or
    // non-positive.
    val pace = attempt.avgPace?.takeIf { it > 0 }
        ?: (attempt.avgWatts?.takeIf { it > 0 }?.let { PowerMath.pace500FromWatts(it) })
        ?: return IntensityBand.Unplaceable
    // The benchmark is in tenths of a second, so 1050 becomes 105.0 before it is subtracted from
    // the pace.
    return IntensityBand.band(pace - pb5kSeconds / 10.0)
}

// The benchmark a row is graded against: the workout's own for the same (or an unknown) erg type, otherwise the lookup for the attempt's erg type.
fun gradingBenchmark(
    attempt: WorkoutAttempt,
    workoutErgType: ErgType?,
    workoutBenchmark: Int?,
    benchmarkForErg: (ErgType) -> Int?,
): Int? {
    val rawErg = attempt.ergType ?: return workoutBenchmark
    // An erg type that doesn't parse is treated like an unknown one and graded against the
    // workout's benchmark.
    val ergType = ErgType.fromRaw(rawErg) ?: return workoutBenchmark
    if (ergType == workoutErgType) return workoutBenchmark
    // This is also reached when the workout's erg type is null but the attempt's is known. In that
    // case the lookup decides, and its default gives null.
    return benchmarkForErg(ergType)
}

/**
 * A composable getter rather than a stored value, because the theme can only be read during
 * composition.
 */
private val rowFont: TextStyle
    @Composable get() = AppTheme.Typography.subheadline.copy(
        fontFeatureSettings = TABULAR_FIGURES,
    )

private val headerFont: TextStyle
    @Composable get() = AppTheme.Typography.metricLabel.copy(
        letterSpacing = AppTheme.Control.dataTracking.sp,
    )

// The grid: a header row, then per attempt a hairline, the data row, the open expansion and, when the attempt has changed tokens, its token line.
@Composable
private fun AttemptsGrid(
    table: AttemptsTable,
    metric: WorkoutScoring.Metric,
    expanded: String?,
    onExpand: ((String?) -> Unit)?,
    expansion: (@Composable (WorkoutAttempt) -> Unit)?,
    compact: Boolean,
    modifier: Modifier,
) {
    val deltaCol = table.hasReferenceColumn
    val expanding = onExpand != null
    // This must equal the number of cells built below for the header and for every data row. That
    // is the leading spacer, date and result always, pace and heart rate unless compact, then the
    // reference and chevron columns. A non-compact grid with both extras has 7.
    val columns = (if (compact) 3 else 5) + (if (deltaCol) 1 else 0) + (if (expanding) 1 else 0)
    // One press source per session, so all cells of a row highlight together.
    val taps = remember { HashMap<String, MutableInteractionSource>() }
    val items = ArrayList<GridPiece>()
    items.add(GridPiece.Cells(buildList<@Composable () -> Unit> {
        add { Spacer(Modifier.fillMaxWidth()) }
        add { Header("Date", TextAlign.Start) }
        add { Header(resultColumn(metric), TextAlign.End) }
        if (!compact) {
            add { Header("Avg pace", TextAlign.End) }
            add { Header("Avg HR", TextAlign.End) }
        }
        if (deltaCol) add { Header(if (table.reading != null) "vs this" else "vs best", TextAlign.End) }
        if (expanding) add { Spacer(Modifier.fillMaxWidth()) }
    }))
    for (attempt in table.attempts) {
        items.add(GridPiece.Full {
            Spacer(Modifier.height(AppTheme.Spacing.hairline).fillMaxWidth().background(AppTheme.Palette.separator))
        })
        val isReading = table.isReading(attempt)
        val open = expanded == attempt.sessionId
        // The reading row never expands, so it gets no press source and stays inert.
        val interaction = if (expanding && !isReading) taps.getOrPut(attempt.sessionId) { MutableInteractionSource() } else null
        // Built for every row, but rowTap attaches it only where a press source exists.
        val toggle: () -> Unit = remember(onExpand, open, attempt) {
            { onExpand?.invoke(if (open) null else attempt.sessionId) }
        }
        items.add(GridPiece.Cells(buildList<@Composable () -> Unit> {
            add {
                Spacer(
                    Modifier.width(AppTheme.Spacing.hairline).height(AppTheme.Spacing.hairline)
                        .rowTap(interaction, toggle),
                )
            }
            add { DateCell(attempt, table, isReading, Modifier.rowTap(interaction, toggle)) }
            add { ValueCell(tableResultText(attempt), AppTheme.Palette.textPrimary, Modifier.rowTap(interaction, toggle)) }
            if (!compact) {
                add { ValueCell(attempt.avgPace?.let { PaceMath.formatTenths(it) } ?: "\u2014", AppTheme.Palette.textSecondary, Modifier.rowTap(interaction, toggle)) }
                add { ValueCell(attempt.avgHr?.toString() ?: "\u2014", AppTheme.Palette.textSecondary, Modifier.rowTap(interaction, toggle)) }
            }
            if (deltaCol) add { DeltaCell(attempt, table, Modifier.rowTap(interaction, toggle)) }
            if (expanding) add { Chevron(!isReading, open, Modifier.rowTap(interaction, toggle)) }
        }))
        // The expansion sits directly under its data row and above the token line.
        if (open) expansion?.let { render -> items.add(GridPiece.Full { render(attempt) }) }
        // The token line appears only when at least one token is marked as changed.
        if (attempt.tokens.any { it.diff }) {
            items.add(GridPiece.Full {
                AttemptTokensText(attempt.tokens, style = AppTheme.Typography.caption.copy(fontFeatureSettings = TABULAR_FIGURES), maxLines = 1, overflow = TextOverflow.Ellipsis)
            })
        }
    }
    SpannedGrid(
        items, columns,
        // The date column, and the reference column when shown, share the leftover width.
        flexibleColumns = if (deltaCol) setOf(1, if (compact) 3 else 5) else setOf(1),
        horizontalSpacing = AppTheme.Spacing.xs, verticalSpacing = AppTheme.Spacing.xs,
        modifier = modifier.fillMaxWidth(),
    )
}

// Press highlight and tap for one cell of a tappable row; a null source leaves the cell untouched.
@Composable
private fun Modifier.rowTap(source: MutableInteractionSource?, onClick: () -> Unit): Modifier {
    if (source == null) return this
    val pressed by source.collectIsPressedAsState()
    return appPressHighlight(pressed, AppPress.Row).clickable(
        interactionSource = source, indication = null, onClick = onClick,
    )
}

// An invisible two-line column keeps every date cell the same height; the visible date and its marks sit over it.
@Composable
private fun DateCell(attempt: WorkoutAttempt, table: AttemptsTable, isReading: Boolean, modifier: Modifier) {
    val dateStyle = if (isReading) rowFont.copy(fontWeight = FontWeight.SemiBold) else rowFont
    val marks = table.marks(attempt)
    Box(modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
        // This column is invisible and hidden from accessibility. It reserves the height of a date
        // plus a caption line, so rows with and without marks line up.
        Column(
            Modifier.alpha(0f).clearAndSetSemantics { },
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline),
        ) {
            AppText(attemptDate(attempt), style = dateStyle, maxLines = 1, softWrap = false)
            // A single space in the caption style, so it still takes up a full line of height.
            AppText(" ", style = AppTheme.Typography.caption, maxLines = 1)
        }
        Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline)) {
            AppText(attemptDate(attempt), style = dateStyle, maxLines = 1, softWrap = false)
            if (marks.isNotEmpty()) MarksLine(marks)
        }
    }
}

// The marks under a date, offered both on one line and one per line; MarksPolicy lays out the alternatives.
@Composable
private fun MarksLine(marks: List<Pair<String, Boolean>>) {
    val ink = AppTheme.Palette.textPrimary
    val grey = AppTheme.Palette.textSecondary
    val style = AppTheme.Typography.caption

    // Joins the parts with middle dots; flagged parts take the primary ink.
    fun sentence(parts: List<Pair<String, Boolean>>): AnnotatedString = buildAnnotatedString {
        parts.forEachIndexed { i, part ->
            if (i > 0) append(" \u00b7 ")
            if (part.second) withStyle(SpanStyle(color = ink)) { append(part.first) } else append(part.first)
        }
    }

    Layout(
        contents = listOf<@Composable () -> Unit>(
            { MarksText(sentence(marks), style, grey) },
            {
                Column {
                    for (mark in marks) MarksText(sentence(listOf(mark)), style, grey)
                }
            },
        ),
        measurePolicy = MarksPolicy,
    )
}

// Places the one-line marks (content 0) when they fit the width, otherwise one mark per line (content 1).
private val MarksPolicy = MultiContentMeasurePolicy { (line, stack), constraints ->
    val loose = constraints.copy(minWidth = 0, minHeight = 0)
    val one = line.firstOrNull()?.measure(loose.copy(maxWidth = Constraints.Infinity))
    val chosen = if (one != null && (!constraints.hasBoundedWidth || one.width <= constraints.maxWidth)) one
    else stack.firstOrNull()?.measure(loose)
    val width = (chosen?.width ?: 0).coerceIn(constraints.minWidth, constraints.maxWidth)
    val height = (chosen?.height ?: 0).coerceIn(constraints.minHeight, constraints.maxHeight)
    layout(width, height) { chosen?.place(0, 0) }
}

@Composable
private fun MarksText(text: AnnotatedString, style: TextStyle, color: Color) = BasicText(
    text = text,
    modifier = Modifier.trimLineLeading(style),
    style = style.copy(color = color),
    maxLines = 1,
    softWrap = false,
)

// Disclosure chevron, rotated while the row is open; a hairline spacer when the row can't expand.
@Composable
private fun Chevron(show: Boolean, isOpen: Boolean, modifier: Modifier) {
    Box(modifier, contentAlignment = Alignment.Center) {
        if (show) {
            val degrees by animateFloatAsState(if (isOpen) 90f else 0f, label = "attempt-chevron")
            AppIcon(
                Lucide.ChevronRight,
                null,
                Modifier.rotate(degrees).testTag("attempt-chevron"),
                AppTheme.Palette.inkFaint,
                AppTheme.Typography.caption.copy(fontWeight = FontWeight.SemiBold),
            )
        } else {
            // Keeps a non-empty cell in the chevron column for rows that can't expand.
            Spacer(Modifier.width(AppTheme.Spacing.hairline))
        }
    }
}

@Composable
private fun Header(text: String, align: TextAlign) {
    AppText(
        text.uppercase(Locale.ROOT),
        Modifier.fillMaxWidth(),
        style = headerFont,
        color = AppTheme.Palette.textSecondary,
        maxLines = 1,
        textAlign = align,
        softWrap = false,
    )
}

@Composable
private fun ValueCell(text: String, color: Color, modifier: Modifier) {
    AppText(
        text,
        modifier.fillMaxWidth(),
        style = rowFont,
        color = color,
        maxLines = 1,
        textAlign = TextAlign.End,
        softWrap = false,
    )
}

// The change against the row's reference, tinted by direction; blank for the reference row itself or when there is none.
@Composable
private fun DeltaCell(attempt: WorkoutAttempt, table: AttemptsTable, modifier: Modifier) {
    val reference = table.reference(attempt)
    // The reference row would compare against itself, so its cell stays blank.
    if (reference == null || reference.sessionId == attempt.sessionId) {
        ValueCell("", AppTheme.Palette.textSecondary, modifier)
        return
    }
    val delta = AttemptDelta.of(attempt.metric, scoredValue(reference), scoredValue(attempt))
    val tint = when (delta?.better) {
        true -> AppTheme.Palette.diffGood
        false -> AppTheme.Palette.diffBad
        null -> AppTheme.Palette.textSecondary
    }
    ValueCell(delta?.text ?: "\u2014", tint, modifier)
}

// The attempt's erg type when it differs from the workout's; null when either is unknown or they match.
fun otherErg(attempt: WorkoutAttempt, workoutErgType: ErgType?): ErgType? {
    val workoutErg = workoutErgType ?: return null
    val rawErg = attempt.ergType ?: return null
    val ergType = ErgType.fromRaw(rawErg) ?: return null
    return if (ergType != workoutErg) ergType else null
}

fun resultColumn(metric: WorkoutScoring.Metric): String = when (metric) {
    WorkoutScoring.Metric.Time -> "Time"
    WorkoutScoring.Metric.Distance -> "Distance"
    WorkoutScoring.Metric.AverageWatts -> "Smart avg"
}

fun tableResultText(attempt: WorkoutAttempt): String = when (attempt.metric) {
    "time" -> LiveFormat.hms(attempt.value ?: 0.0)
    "power" -> (attempt.smartAvgWatt ?: attempt.value?.toInt())?.let { PowerDisplay.string(it) } ?: "\u2014"
    "distance" -> DistanceDisplay.string(attempt.value ?: 0.0)
    else -> "\u2014"
}

// Structure tokens joined by middle dots: changed tokens in bold primary ink, the rest grey.
@Composable
fun AttemptTokensText(tokens: List<StructureToken>, modifier: Modifier = Modifier, style: TextStyle = AppTheme.Typography.caption, maxLines: Int = Int.MAX_VALUE, overflow: TextOverflow = TextOverflow.Clip) {
    val ink = AppTheme.Palette.textPrimary
    val grey = AppTheme.Palette.textSecondary
    // Rebuilt only when the tokens or either colour change.
    val text = remember(tokens, ink, grey) {
        buildAnnotatedString {
            tokens.forEachIndexed { i, t ->
                if (i > 0) withStyle(SpanStyle(color = grey)) { append(" \u00b7 ") }
                withStyle(SpanStyle(color = if (t.diff) ink else grey, fontWeight = if (t.diff) FontWeight.Bold else null)) { append(t.text) }
            }
        }
    }
    BasicText(text, modifier.trimLineLeading(style), style, overflow = overflow, maxLines = maxLines)
}

// A grid of Cells rows (one composable per column) and Full rows spanning the whole width. Columns outside flexibleColumns take their
// widest cell; flexible columns split what is left, except that one whose narrowest content exceeds an even share keeps that width.
// Cells are centred vertically in their row.
@Composable
fun SpannedGrid(
    pieces: List<GridPiece>,
    columns: Int,
    flexibleColumns: Set<Int>,
    horizontalSpacing: Dp,
    verticalSpacing: Dp,
    modifier: Modifier = Modifier,
) {
    val contents: List<@Composable () -> Unit> = pieces.flatMap { piece ->
        when (piece) {
            is GridPiece.Cells -> piece.cells
            is GridPiece.Full -> listOf(piece.content)
        }
    }
    val measurePolicy = remember(horizontalSpacing, verticalSpacing, columns, pieces, flexibleColumns) {
        MultiContentMeasurePolicy { slots, constraints ->
            val hGap = horizontalSpacing.roundToPx()
            val vGap = verticalSpacing.roundToPx()
            // Without a bounded width the grid takes its minimum width, and Full rows are measured
            // at that same width.
            val total = if (constraints.hasBoundedWidth) constraints.maxWidth else constraints.minWidth
            // Pass 1: natural width per column, and the narrowest workable width of each flexible column.
            val colWidth = IntArray(columns)
            val colMin = IntArray(columns)
            var slot = 0
            for (piece in pieces) {
                when (piece) {
                    is GridPiece.Cells -> for (c in 0 until columns) {
                        // A missing slot adds nothing to its column's width.
                        val m = slots.getOrNull(slot + c)?.firstOrNull() ?: continue
                        colWidth[c] = max(colWidth[c], m.maxIntrinsicWidth(Constraints.Infinity))
                        if (c in flexibleColumns) colMin[c] = max(colMin[c], m.minIntrinsicWidth(Constraints.Infinity))
                    }
                    is GridPiece.Full -> Unit
                }
                // Slot counting assumes every Cells piece holds exactly `columns` cells. A shorter
                // list would shift every later piece onto the wrong slots.
                slot += if (piece is GridPiece.Cells) columns else 1
            }
            // Pass 2: split the width left after gaps and fixed columns among the flexible ones.
            val gaps = hGap * (columns - 1)
            val fixed = (0 until columns).filter { it !in flexibleColumns }.sumOf { colWidth[it] }
            var available = total - gaps - fixed
            val open = flexibleColumns.filter { it in 0 until columns }.toMutableList()
            // When gaps and fixed columns already use up the width, flexible columns keep their
            // natural widths from pass 1.
            if (available > 0 && open.isNotEmpty()) {
                do {
                    // Even split first. A column whose narrowest content is wider than the share
                    // is pinned at that minimum, and the rest is split again. With 300 px left and
                    // minima of 200 and 50, the first column gets 200 and the second gets the
                    // remaining 100.
                    val share = available / open.size
                    val greedy = open.filter { colMin[it] > share }
                    if (greedy.isEmpty()) {
                        // The remainder goes out one pixel at a time, starting from the first open
                        // column. 301 px over two columns gives 151 and 150.
                        open.forEachIndexed { i, c -> colWidth[c] = (if (i < available % open.size) 1 else 0) + share }
                        break
                    }
                    for (c in greedy) {
                        colWidth[c] = colMin[c]
                        available -= colMin[c]
                        open.remove(c)
                    }
                } while (open.isNotEmpty())
            }
            // Pass 3: measure each cell at its column width; a row is as tall as its tallest cell.
            val rows = ArrayList<Pair<List<Placeable?>, Int>>()
            slot = 0
            for (piece in pieces) {
                when (piece) {
                    is GridPiece.Cells -> {
                        val placeables = (0 until columns).map { c ->
                            slots.getOrNull(slot + c)?.firstOrNull()
                                ?.measure(Constraints(minWidth = colWidth[c], maxWidth = colWidth[c], maxHeight = Constraints.Infinity))
                        }
                        rows.add(placeables to (placeables.maxOfOrNull { it?.height ?: 0 } ?: 0))
                        slot += columns
                    }
                    is GridPiece.Full -> {
                        // Full rows ignore the column widths and always span the grid's whole
                        // width.
                        val p = slots.getOrNull(slot)?.firstOrNull()
                            ?.measure(Constraints(minWidth = total, maxWidth = total, maxHeight = Constraints.Infinity))
                        rows.add(listOf(p) to (p?.height ?: 0))
                        slot++
                    }
                }
            }
            // Vertical gaps go only between rows, not after the last one.
            val height = rows.sumOf { it.second } + max(0, rows.size - 1) * vGap
            layout(total, height) {
                var y = 0
                rows.forEachIndexed { index, (placeables, rowHeight) ->
                    if (placeables.size == 1 && pieces[index] is GridPiece.Full) {
                        placeables[0]?.place(0, y)
                    } else {
                        var x = 0
                        for (c in 0 until columns) {
                            val p = placeables.getOrNull(c)
                            // Centres each cell vertically against the row's tallest cell.
                            p?.place(x, (rowHeight - p.height) / 2 + y)
                            x += colWidth[c] + hGap
                        }
                    }
                    y += rowHeight + vGap
                }
            }
        }
    }
    Layout(
        contents = contents,
        modifier = modifier,
        measurePolicy = measurePolicy,
    )
}

// A tap without ripple indication.
@Composable
fun Modifier.plainTap(onClick: () -> Unit): Modifier {
    // Remembered so the same source survives recomposition.
    val interaction = remember { MutableInteractionSource() }
    return clickable(interactionSource = interaction, indication = null, onClick = onClick)
}
