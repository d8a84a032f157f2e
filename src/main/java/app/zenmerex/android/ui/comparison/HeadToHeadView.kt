/*
 * Draws a comparison of two rowing pieces, side A ("This piece") against side B ("Against"),
 * driven entirely by a HeadToHeadState. A failed state shows a notice and a loading state shows a
 * spinner row. A loaded state builds one HeadToHeadModel from the answer and the chosen metric,
 * average flag and pane, then passes it down to the heads, the delta line, the controls, the plot
 * area and either the split table or the whole-piece figures. The caller holds every selection
 * (metric, average, pane, scrub index); the composables here only read those values and report
 * changes through callbacks.
 */
package app.zenmerex.android.ui.comparison

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.zenmerex.android.domain.LiveFormat
import app.zenmerex.android.domain.PaceMath
import app.zenmerex.android.domain.Rounding
import app.zenmerex.android.domain.SessionTime
import app.zenmerex.android.sync.Piece
import app.zenmerex.android.sync.PieceHeadToHead
import app.zenmerex.android.sync.PiecePart
import app.zenmerex.android.sync.PieceSeries
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppTheme.Chart
import app.zenmerex.android.ui.shared.AppTheme.Palette
import app.zenmerex.android.ui.shared.AppTheme.Spacing
import app.zenmerex.android.ui.shared.AppTheme.Typography
import app.zenmerex.android.ui.shared.ButtonVariant
import app.zenmerex.android.ui.shared.ListNoticeRow
import app.zenmerex.android.ui.shared.SectionBand
import app.zenmerex.android.ui.shared.SegmentPair
import app.zenmerex.android.ui.shared.SegmentToggle
import app.zenmerex.android.ui.shared.Spinner
import app.zenmerex.android.ui.shared.SystemDivider
import app.zenmerex.android.ui.shared.appGround
import com.composables.icons.lucide.ChevronDown
import com.composables.icons.lucide.Heart
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Pointer
import com.composables.icons.lucide.X
import java.util.Locale
import kotlin.math.abs

/**
 * Callbacks default to no-ops, so a caller passing only state gets a display whose controls do
 * nothing.
 */
@Composable
fun HeadToHeadView(
    state: HeadToHeadState,
    modifier: Modifier = Modifier,
    primary: HeadToHeadPrimary = HeadToHeadPrimary.Watts,
    average: Boolean = true,
    pane: HeadToHeadPane = HeadToHeadPane.None,
    scrub: Int? = null,
    onPrimary: (HeadToHeadPrimary) -> Unit = {},
    onAverage: (Boolean) -> Unit = {},
    onPane: (HeadToHeadPane) -> Unit = {},
    onScrub: (Int?) -> Unit = {},
    onRetry: () -> Unit = {},
    onPickSide: (HeadToHeadSide) -> Unit = {},
    onOpenSession: (String) -> Unit = {},
) {
    // The whole screen is one vertically scrolling column, so the plot, notices and tables stack
    // in the order they are emitted below.
    Column(
        modifier = modifier.fillMaxSize().appGround().verticalScroll(rememberScrollState()),
    ) {
        when (state) {
            is HeadToHeadState.Failed -> {
                val notice = state.failure.notice
                ListNoticeRow(notice.title, notice.message)
            }
            is HeadToHeadState.Loading -> LoadingRow(fetching = state.fetching)
            is HeadToHeadState.Loaded -> {
                // A new model is built on each recomposition of this branch. Charts remembers its
                // formatter with the model as key, so the formatter follows whatever primary
                // metric this model carries.
                val model = HeadToHeadModel(state.answer, primary, average, pane)
                // The emission order here is the on-screen order: heads, delta line, controls,
                // plot, then the table.
                Heads(model, onPickSide, onOpenSession)
                Delta(model)
                Controls(primary, onPrimary, average, onAverage)
                PlotSlot(model, scrub, onScrub, onPane, onRetry)
                // parts is nullable; both null and an empty list fall through to the whole-piece
                // figures.
                val parts = state.answer.parts
                // Without split parts, fall back to the whole-piece figures.
                if (!parts.isNullOrEmpty()) SplitTable(model, parts)
                else {
                    SectionBand("Both pieces")
                    Figures(model)
                }
            }
        }
    }
}

/**
 * Placeholder shown wherever a value or its delta cannot be computed.
 */
private const val EM_DASH = "—"
/**
 * Marks a missing heart rate in Figures; the heart-rate delta still falls back to EM_DASH.
 */
private const val HATCH = "\u25a8"
/**
 * Passed as minScale to the head's one-line date and context text.
 */
private const val HEAD_DATE_MIN_SCALE = 0.7f
/**
 * Passed as minScale to every split-table and total cell so long figures fit the equal-width
 * columns.
 */
private const val SPLIT_MIN_SCALE = 0.6f
/**
 * Fixed widths keep the two value columns and the delta column aligned across every FigureRow.
 */
private val FIGURE_COL = 70.dp
private val FIGURE_DELTA_COL = 60.dp

/**
 * Two heads share the row equally. Each head is marked faster only when crown names its side ("a"
 * or "b"), so any other crown value marks neither head.
 */
@Composable
private fun Heads(
    model: HeadToHeadModel,
    onPickSide: (HeadToHeadSide) -> Unit,
    onOpenSession: (String) -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = AppTheme.Spacing.md).padding(top = AppTheme.Spacing.sm),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.md),
        verticalAlignment = Alignment.Top,
    ) {
        // Side A is always labelled "This piece" and side B "Against", matching the readout and
        // table rows.
        Head(model, "This piece", model.answer.a, HeadToHeadSide.A, model.answer.crown == "a", onPickSide, onOpenSession, Modifier.weight(1f))
        Head(model, "Against", model.answer.b, HeadToHeadSide.B, model.answer.crown == "b", onPickSide, onOpenSession, Modifier.weight(1f))
    }
}

/**
 * One side of the match-up: its label, the headline figure (tap to pick another rep) and the
 * session's date and context (tap to open the session).
 */
@Composable
private fun Head(
    model: HeadToHeadModel,
    label: String,
    series: PieceSeries,
    side: HeadToHeadSide,
    isFaster: Boolean,
    onPickSide: (HeadToHeadSide) -> Unit,
    onOpenSession: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val piece = series.piece
    // Three stacked parts: label, a tappable headline figure that asks for another rep, and a
    // tappable date line that opens the session. A swatch sits beneath them.
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro)) {
        AppText(
            label.uppercase(),
            style = AppTheme.Typography.caption2.copy(fontWeight = FontWeight.Bold),
            color = AppTheme.Palette.textSecondary,
        )
        // The row is clickable with no ripple (null interaction source and indication), while
        // Role.Button and the description still expose it to accessibility services as an action.
        Row(
            modifier = Modifier
                .clickable(interactionSource = null, indication = null, role = Role.Button) { onPickSide(side) }
                .semantics { contentDescription = "Choose another rep" },
            horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The headline figure comes from the model, so it changes with the selected primary
            // metric.
            AppText(
                model.figure(piece),
                style = AppTheme.Typography.title2.copy(
                    fontWeight = FontWeight.Bold,
                    fontFeatureSettings = "tnum",
                ),
            )
            AppIcon(
                Lucide.ChevronDown, null,
                tint = AppTheme.Palette.textSecondary,
                font = AppTheme.Typography.caption.copy(fontWeight = FontWeight.SemiBold),
            )
        }
        // Tapping opens the session that owns this piece, identified by piece.sessionId.
        Row(
            modifier = Modifier
                .clickable(interactionSource = null, indication = null, role = Role.Button) { onOpenSession(piece.sessionId) }
                .semantics { contentDescription = "Open this session in the log" },
            horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The date is formatted in the piece's own timezone. A piece without a start time
            // shows EM_DASH in its place.
            val dateText = piece.startedAt?.let { SessionTime.dateTime(it, piece.timezone) } ?: EM_DASH
            // With weight(1f, fill = false) the text takes only the width it needs, so the door
            // disc sits right after it. On a narrow screen the text is capped at the remaining
            // width and shrinks down to HEAD_DATE_MIN_SCALE instead of wrapping.
            AppText(
                "$dateText · ${piece.context}",
                style = AppTheme.Typography.caption,
                color = AppTheme.Palette.textSecondary,
                maxLines = 1,
                softWrap = false,
                minScale = HEAD_DATE_MIN_SCALE,
                modifier = Modifier.weight(1f, fill = false),
            )
            SessionDoorDisc()
        }
        // The swatch is drawn faded when the piece has no stroke data.
        PieceSwatch(isFaster = isFaster, isFaded = !piece.hasStrokes)
    }
}

// This part of the head-to-head screen holds the delta line, the metric and average
// controls, and the plot area with its notices. Members it uses but declares elsewhere:
//   private fun FailedRow(series: PieceSeries, onRetry: () -> Unit)
//   private fun Charts(model: HeadToHeadModel, scrub: Int?, onScrub: (Int?) -> Unit, onPane: (HeadToHeadPane) -> Unit)
//   fun headToHeadContexts(a: String, b: String): String

@Composable
private fun Delta(model: HeadToHeadModel) {
    // Delta is always side A minus side B, in metres when the model compares by distance and in
    // seconds otherwise.
    val a = model.answer.a.piece
    val b = model.answer.b.piece
    // For example, 2012.6 m against 2000.0 m gives 12.6, rounded half away from zero to 13, giving
    // "+13 m". Durations of 421.34 s against 423.0 s give "-1.7 s". Locale.ROOT keeps the decimal
    // point independent of the device locale, and the + flag always prints a sign, so equal values
    // read "+0 m" or "+0.0 s".
    val delta = if (model.comparesByDistance) {
        val metres = Rounding.halfAwayFromZeroToInt(a.distanceM - b.distanceM)
        String.format(Locale.ROOT, "%+d m", metres)
    } else {
        String.format(Locale.ROOT, "%+.1f s", a.durationS - b.durationS)
    }
    // Distance comparisons read "further", time comparisons "faster".
    val word = if (model.comparesByDistance) "further" else "faster"
    val crown = model.answer.crown
    // The wording comes from crown, not from the sign of the delta above. Any crown other than "a"
    // or "b" reads "level".
    val line = when (crown) {
        "a" -> "this piece is $word"
        "b" -> "the other is $word"
        else -> "level"
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.sm),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro),
    ) {
        AppText(
            text = delta,
            style = AppTheme.Typography.headline.copy(fontFeatureSettings = "tnum"),
        )
        AppText(
            text = "$line · ${headToHeadContexts(a.context, b.context)}",
            style = AppTheme.Typography.caption,
            color = AppTheme.Palette.textSecondary,
        )
    }
}

/**
 * The metric choice and the average toggle are both hoisted; this row only forwards the user's
 * changes to its callbacks.
 */
@Composable
private fun Controls(
    primary: HeadToHeadPrimary,
    onPrimary: (HeadToHeadPrimary) -> Unit,
    average: Boolean,
    onAverage: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Offers every HeadToHeadPrimary entry, labelled by each entry's label.
        SegmentPair(
            options = HeadToHeadPrimary.entries,
            label = { it.label },
            selection = primary,
            onSelectionChange = onPrimary,
            accessibilityName = "Metric",
        )
        // The spacer pushes the average toggle to the trailing edge.
        Spacer(Modifier.weight(1f))
        SegmentToggle(
            "average",
            average,
            onAverage,
            accessibilityName = "Average so far",
        )
    }
}

/**
 * Failure rows come first, then either the charts or a notice explaining why nothing can be drawn.
 */
@Composable
private fun PlotSlot(
    model: HeadToHeadModel,
    scrub: Int?,
    onScrub: (Int?) -> Unit,
    onPane: (HeadToHeadPane) -> Unit,
    onRetry: () -> Unit,
) {
    val answer = model.answer

    // Every side whose stroke detail failed to load gets its own retry row.
    listOf(answer.a, answer.b).forEach { series ->
        if (series.strokeStatus == "failed") {
            // Each failure row calls the same onRetry, which receives no side, so the caller
            // decides what a retry reloads.
            FailedRow(series = series, onRetry = onRetry)
        }
    }
    // An empty x means the two pieces share no grid. Charts is only reached when x has at least
    // one point.
    if (answer.x.isEmpty()) {
        // No shared grid; the notice is left out when a failure row already explains why.
        if (answer.a.strokeStatus != "failed" && answer.b.strokeStatus != "failed") {
            ListNoticeRow(
                title = "No shared grid",
                message = "One of these pieces has no stroke detail, so there is nothing to draw them on. The figures below are what both of them do have.",
            )
        }
    } else {
        // The current scrub index and both callbacks go straight through to the charts.
        Charts(model, scrub, onScrub, onPane)
    }
}

// Lays out a spinner beside a short message while a piece is being fetched or loaded.
@Composable
private fun LoadingRow(fetching: Boolean) = NoticeSlab {
    // The spinner sits top-aligned beside a title and a caption.
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm)) {
        Spinner()
        Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro)) {
            // Both texts switch on the same flag: fetching means stroke detail is being fetched
            // remotely; otherwise both pieces are loading.
            AppText(if (fetching) "Fetching the stroke detail from Concept2" else "Loading both pieces",
                style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold))
            AppText(if (fetching) "A piece rowed in another app keeps its strokes in your Logbook — fetched once and kept."
                    else "Both curves on one grid.",
                style = AppTheme.Typography.caption, color = AppTheme.Palette.textSecondary)
        }
    }
}

// MARK: - Per-piece rows

@Composable
private fun FailedRow(series: PieceSeries, onRetry: () -> Unit) {
    // A warning slab with a title, an explanation naming the piece's day, and a secondary retry
    // button.
    NoticeSlab {
        Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs)) {
            AppText(
                "Couldn't reach Concept2",
                style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold)
            )
            // The day is formatted in the piece's own timezone. Without a start time the sentence
            // reads "for this piece".
            val day = series.piece.startedAt?.let { SessionTime.date(it, series.piece.timezone) }
                ?: "this piece"
            AppText(
                "The stroke detail for $day is still in your Logbook. Nothing was lost — " +
                    "the figures below are what both pieces have.",
                color = AppTheme.Palette.textSecondary,
                style = AppTheme.Typography.caption
            )
            AppButton("Try again", onRetry, variant = ButtonVariant.Secondary)
        }
    }
}

@Composable
private fun NoticeSlab(content: @Composable () -> Unit) {
    // Modifier order matters here. The first padding leaves a margin outside the card, clip and
    // background then paint the rounded warning wash, and the last padding insets the content
    // inside it.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.xs)
            .clip(AppTheme.Shape.continuous(AppTheme.Radius.card))
            .background(AppTheme.Palette.warning.copy(alpha = AppTheme.Control.noticeWash))
            .padding(AppTheme.Spacing.md),
        contentAlignment = Alignment.TopStart
    ) { content() }
}

// The Charts composable draws the comparison graphs, the axis labels, the readout or drag hint,
// the pane selector and the SPM pane.
@Composable
private fun Charts(
    model: HeadToHeadModel,
    scrub: Int?,
    onScrub: (Int?) -> Unit,
    onPane: (HeadToHeadPane) -> Unit,
) {
    // Any axis other than "distance" is treated as time, so units read "s".
    val answer = model.answer
    val isDist = answer.axis == "distance"
    val unit = if (isDist) "m" else "s"
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = Spacing.md).padding(bottom = Spacing.sm),
        verticalArrangement = Arrangement.spacedBy(Spacing.xs),
    ) {
        // The primary chart takes the model's lines over the shared x grid. The settle index and
        // the scrub index are shared with the SPM chart below, so both read the same point.
        PieceComparisonChart(
            x = answer.x,
            lines = model.primaryLines,
            invertY = model.primary == HeadToHeadPrimary.Pace,
            height = Chart.comparePaneHeight,
            format = remember(model) { { v: Double ->
                if (model.primary == HeadToHeadPrimary.Pace) PaceMath.formatTenths(v) else "${Rounding.halfAwayFromZeroToInt(v)} W"
            } },
            settleIndex = answer.settleIndex,
            secondaryFormat = if (model.pane == HeadToHeadPane.Hr) remember { { v: Double -> Rounding.halfAwayFromZeroToInt(v).toString() } } else null,
            scrubIndex = scrub,
            onScrub = remember(onScrub) { { i: Int -> onScrub(i) } },
        )
        // Axis — from 0 to the last x value.
        Row(Modifier.fillMaxWidth()) {
            AppText("0 $unit", style = Typography.caption2.copy(fontFeatureSettings = "tnum"), color = Palette.textSecondary)
            Spacer(Modifier.weight(1f))
            // The right-hand label is the last x value rounded, for example 1999.6 giving "2000
            // m". An empty x would show 0, but Charts is not reached in that case.
            AppText("${Rounding.halfAwayFromZeroToInt(answer.x.lastOrNull() ?: 0.0)} $unit", style = Typography.caption2.copy(fontFeatureSettings = "tnum"), color = Palette.textSecondary)
        }
        // Readout — scrubbed point, or the legend + first-5s + pointer hint.
        if (scrub != null && scrub in answer.x.indices) {
            ScrubReadout(model, scrub)
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(Spacing.hairline)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // In the heart-rate pane the legend ends with " · red = " and the heart icon
                    // drawn right after it.
                    AppText(
                        "faint = per stroke · bold = so far" + if (model.pane == HeadToHeadPane.Hr) " · red = " else "",
                        style = Typography.caption2, color = Palette.textSecondary)
                    if (model.pane == HeadToHeadPane.Hr) {
                        AppIcon(Lucide.Heart, "heart rate", tint = Palette.textSecondary, font = Typography.caption2, filled = true)
                    }
                }
                AppText("first 5 s off the scale", style = Typography.caption2, color = Palette.textSecondary)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(Spacing.micro), verticalAlignment = Alignment.CenterVertically) {
                AppIcon(Lucide.Pointer, null, tint = Palette.textSecondary, font = Typography.caption2)
                AppText("Drag across the graph to read any point", style = Typography.caption2, color = Palette.textSecondary)
            }
        }
        // Pane selector and clear control — shown when there is more than one pane or a reading is held.
        val panes = model.availablePanes
        // For example, a single available pane with no held reading hides this row entirely.
        if (panes.size > 1 || scrub != null) {
            Row(Modifier.fillMaxWidth().padding(top = Spacing.xs), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                if (panes.size > 1) {
                    SegmentPair(options = panes, label = { it.label }, selection = model.pane, onSelectionChange = onPane, accessibilityName = "Second pane")
                }
                Spacer(Modifier.weight(1f))
                // Shown while a reading is held; tapping it clears the reading.
                if (scrub != null) {
                    Row(
                        Modifier
                            .clickable(interactionSource = null, indication = null, role = Role.Button, onClick = { onScrub(null) })
                            .semantics { contentDescription = "Clear the reading" },
                        horizontalArrangement = Arrangement.spacedBy(Spacing.micro),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        AppIcon(Lucide.X, null, tint = Palette.labelTertiary, font = Typography.caption2.copy(fontWeight = FontWeight.SemiBold))
                        AppText("Clear", style = Typography.caption2.copy(fontWeight = FontWeight.SemiBold), color = Palette.labelTertiary)
                    }
                }
            }
        }
        // SPM pane — shown when SPM is the selected pane.
        if (model.pane == HeadToHeadPane.Spm && panes.contains(HeadToHeadPane.Spm)) {
            PieceComparisonChart(
                x = answer.x, lines = model.paneLines(HeadToHeadPane.Spm), invertY = false, height = Chart.compareSecondPaneHeight,
                format = remember { { v: Double -> Rounding.halfAwayFromZeroToInt(v).toString() } },
                settleIndex = answer.settleIndex,
                scrubIndex = scrub, onScrub = remember(onScrub) { { i: Int -> onScrub(i) } },
            )
            AppText("spm", style = Typography.caption2, color = Palette.textSecondary)
        }
    }
}

// Lays out the readout for one scrub position.
@Composable
private fun ScrubReadout(model: HeadToHeadModel, i: Int) {
    // i comes from Charts, which checks it against x.indices before calling.
    val answer = model.answer
    val posX = answer.x[i]
    // The position header reads rounded metres on a distance axis and an h:m:s time otherwise.
    val marker = if (answer.axis == "distance") {
        "${app.zenmerex.android.domain.Rounding.halfAwayFromZeroToInt(posX)} m"
    } else {
        LiveFormat.hms(posX)
    }
    // lead is nullable. When present it is a text and a won flag, and won colours the text with
    // the success colour.
    val lead = model.lead(i)
    val cols = model.readoutColumns(i)
    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(AppTheme.Shape.continuous(AppTheme.Radius.card))
            .background(AppTheme.Palette.cardInner)
            .padding(AppTheme.Spacing.md),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
    ) {
        // Position header with the current lead.
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            AppText(marker, style = AppTheme.Typography.headline.copy(fontFeatureSettings = "tnum"))
            Spacer(Modifier.weight(1f))
            lead?.let { (text, won) ->
                val color = if (won) AppTheme.Palette.success else AppTheme.Palette.textSecondary
                AppText(text, style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold), color = color)
            }
        }
        val mono = AppTheme.Typography.footnote.copy(fontFeatureSettings = "tnum")
        // Readout table: column names, this piece, against, and the delta row.
        Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs)) {
            // Column-name row: a null dot and no delta leave the marker column empty, and cells
            // use the secondary caption style.
            ReadoutRow(null, null, cols) { it.name }
            // Side A's dot turns the success colour only when crown is "a"; otherwise it uses the
            // primary text colour. The dot is announced as "This piece".
            ReadoutRow(answer.crown == "a", "This piece", cols, style = mono.copy(fontWeight = FontWeight.SemiBold)) { c -> c.mine }
            ReadoutRow(answer.crown == "b", "Against", cols, style = mono) { c -> c.theirs }
            // The delta row shows the Δ glyph in the marker column, and its cells are always drawn
            // in the secondary colour.
            ReadoutRow(null, null, cols, delta = true, style = mono) { c -> c.delta }
        }
    }
}

/** Width of the leading marker column (dot / delta glyph) in each comparison row. */
private val READOUT_DOT_COLUMN = 12.dp

/** Diameter of the leading dot. */
private val READOUT_DOT = 6.dp

/**
 * One comparison readout row: a leading marker column — a dot when [dot] is non-null (success color
 * when true, primary text color when false, announced as [head]), the delta glyph `Δ` on delta rows,
 * or left empty otherwise — followed by equal-weighted value cells.
 */
@Composable
private fun ReadoutRow(
    dot: Boolean?,
    head: String?,
    cols: List<ReadoutColumn>,
    delta: Boolean = false,
    /**
     * Typography for the row's value cells. Defaults to [AppTheme.Typography.caption2], in which case
     * the cells are drawn in the secondary text color.
     */
    style: TextStyle? = null,
    cell: (ReadoutColumn) -> String,
) {
    // A caller-supplied style leaves the value colour unspecified, so it falls back to the text
    // default rather than the secondary colour.
    val cellStyle = style ?: AppTheme.Typography.caption2
    val valueColor = if (style == null) AppTheme.Palette.textSecondary else Color.Unspecified
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed-width marker box keeps the first value cell at the same X in every row,
        // whether it holds a dot, the glyph or nothing.
        Box(modifier = Modifier.width(READOUT_DOT_COLUMN), contentAlignment = Alignment.CenterStart) {
            when {
                // A non-null dot takes precedence over the delta flag. The dot gets a content
                // description only when head is non-null.
                dot != null -> Box(
                    modifier = Modifier
                        .size(READOUT_DOT)
                        .clip(CircleShape)
                        .background(if (dot) AppTheme.Palette.success else AppTheme.Palette.textPrimary)
                        .semantics { if (head != null) contentDescription = head },
                )
                delta -> AppText(
                    text = "Δ",
                    style = AppTheme.Typography.caption2,
                    color = AppTheme.Palette.textSecondary,
                )
            }
        }
        // Every column gets equal weight and end alignment. HeartOrText turns a "♥" cell, such as
        // a column name, into the heart icon.
        cols.forEach { col ->
            HeartOrText(
                text = cell(col),
                style = cellStyle,
                color = if (delta) AppTheme.Palette.textSecondary else valueColor,
                align = TextAlign.End,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

// Header and value rows of the split table.
// Helpers used here, declared elsewhere in this file:
// private fun RowScope.Lead(content: @Composable () -> Unit)
// private fun RowScope.Trail(content: @Composable () -> Unit)
// private fun boundaryLabel(value: Double, axis: String): String
// private fun HeadToHeadModel.primaryString(pace: Double?, watts: Int?): String
// private fun HeadCell(text: String, style: TextStyle, align: TextAlign)
// private fun Figure(text: String, style: TextStyle)
// private fun Stacked(mine: String?, theirs: String?, style: TextStyle)
// private fun PrimaryDelta(model: HeadToHeadModel, aPace: Double?, bPace: Double?, aW: Int?, bW: Int?, style: TextStyle)
// private fun TotalCell(a: Double?, b: Double?, byDistance: Boolean, style: TextStyle)
@Composable
private fun RowScope.splitRowHeaders(
    hasHr: Boolean,
    headStyle: TextStyle,
    model: HeadToHeadModel,
    byDistanceTotal: Boolean,
) {
    // The column order here (lead, primary, Δ, spm, optional heart rate, total) must match
    // splitRowValues and splitRowContent. Every cell is weighted equally, so a missing or extra
    // cell in one row shifts all later columns out of line.
    Lead { HeadCell("Part", headStyle, TextAlign.Start) }
    // The primary column's title follows the metric: "/500" for pace, "W" for watts.
    Trail { HeadCell(if (model.primary == HeadToHeadPrimary.Pace) "/500" else "W", headStyle, TextAlign.End) }
    Trail { HeadCell("Δ", headStyle, TextAlign.End) }
    Trail { HeadCell("spm", headStyle, TextAlign.End) }
    // The heart-rate column appears only when hasHr is set, and the same flag gates it in the
    // value and summary rows.
    if (hasHr) Trail { HeadCell("♥", headStyle, TextAlign.End) }
    // The total column's title says whether it shows distance or duration, each followed by its
    // delta.
    Trail { HeadCell(if (byDistanceTotal) "Dist · Δ" else "Total · Δ", headStyle, TextAlign.End) }
}

@Composable
private fun RowScope.splitRowValues(
    hasHr: Boolean,
    p: PiecePart,
    answer: PieceHeadToHead,
    body: TextStyle,
    model: HeadToHeadModel,
    byDistanceTotal: Boolean,
) {
    // The boundary reads rounded metres on a distance axis and an h:m:s time otherwise.
    Lead { Figure(boundaryLabel(p.boundary, answer.axis), body) }
    // Side A's value sits above side B's. primaryString returns null when the chosen metric is
    // missing, and Stacked shows that as a dash.
    Trail { Stacked(model.primaryString(p.aPace, p.aWatts), model.primaryString(p.bPace, p.bWatts), body) }
    // The delta takes both pace and both watts pairs and picks by the model's primary metric
    // itself.
    Trail { PrimaryDelta(model, p.aPace, p.bPace, p.aWatts, p.bWatts, body) }
    Trail { Stacked(p.aSpm?.toString(), p.bSpm?.toString(), body) }
    if (hasHr) Trail { Stacked(p.aHr?.toString(), p.bHr?.toString(), body) }
    // The part's totals are passed through unchanged; byDistanceTotal only decides how TotalCell
    // formats and compares them.
    Trail { TotalCell(p.aTotal, p.bTotal, byDistanceTotal, body) }
}

/** Summary row of the split table: the Ø figure followed by both pieces' primary value, delta,
 *  stroke rate, optional heart rate and total distance or duration. */
@Composable
private fun RowScope.splitRowContent(
    hasHr: Boolean,
    footer: TextStyle,
    model: HeadToHeadModel,
    left: Piece,
    right: Piece,
    byDistanceTotal: Boolean
) {
    // The summary row uses the whole pieces' own figures rather than combining the part rows.
    Lead { Figure("Ø", footer) }
    Trail {
        Stacked(
            model.primaryString(left.pace, left.watts),
            model.primaryString(right.pace, right.watts),
            footer
        )
    }
    Trail { PrimaryDelta(model, left.pace, right.pace, left.watts, right.watts, footer) }
    Trail { Stacked(left.spm?.toString(), right.spm?.toString(), footer) }
    if (hasHr) {
        Trail { Stacked(left.hr?.toString(), right.hr?.toString(), footer) }
    }
    Trail {
        // The total column compares distances when byDistanceTotal is set and durations otherwise,
        // matching the header's "Dist" or "Total".
        TotalCell(
            if (byDistanceTotal) left.distanceM else left.durationS,
            if (byDistanceTotal) right.distanceM else right.durationS,
            byDistanceTotal,
            footer
        )
    }
}

@Composable
private fun SplitRow(content: @Composable RowScope.() -> Unit) {
    // Every split-table row shares this spacing and alignment, so the equally weighted cells line
    // up vertically from row to row.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/** The leading cell. Takes the remaining width so
 *  aligned columns start at the same X in every row. */
@Composable
private fun RowScope.Lead(content: @Composable () -> Unit) {
    // The leading cell gets the same weight as each trailing cell and aligns its content to the
    // start.
    Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) { content() }
}

// ——— cells & figures ————————————————————————————————————————————————————————

private fun boundaryLabel(value: Double, axis: String): String =
    if (axis == "distance") Rounding.halfAwayFromZeroToInt(value).toString()
    else LiveFormat.hms(value)

/**
 * Pace mode formats pace to tenths and watts mode prints watts as an integer. If the selected
 * metric is null the result is null, even when the other metric is present.
 */
private fun HeadToHeadModel.primaryString(
    pace: Double?,
    watts: Int?,
): String? =
    if (primary == HeadToHeadPrimary.Pace) pace?.let(PaceMath::formatTenths)
    else watts?.toString()

@Composable
private fun RowScope.Trail(content: @Composable () -> Unit) {
    // Each trailing cell takes an equal share of the row and pushes its content to the end edge.
    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) { content() }
}

@Composable
private fun HeadCell(text: String, style: TextStyle, align: TextAlign) {
    // Filling the width lets the text alignment, or the icon's box alignment, take effect inside
    // the cell.
    HeartOrText(text, style = style, color = AppTheme.Palette.textSecondary, align = align,
        modifier = Modifier.fillMaxWidth())
}

/**
 * Shows the heart icon in place of a "♥" figure, aligned like the text would be;
 * any other value is drawn as single-line text.
 */
@Composable
fun HeartOrText(
    text: String,
    style: TextStyle,
    color: Color,
    align: TextAlign,
    modifier: Modifier = Modifier,
) {
    // Only an exact "♥" string is swapped for the icon. Every other value, empty strings included,
    // is drawn as text.
    if (text == "♥") {
        // Right is treated like End and Center stays centred; Start, Left, Justify and any other
        // alignment fall back to the start edge.
        val alignment = when {
            align == TextAlign.End || align == TextAlign.Right -> Alignment.CenterEnd
            align == TextAlign.Center -> Alignment.Center
            else -> Alignment.CenterStart
        }
        Box(modifier = modifier, contentAlignment = alignment) {
            AppIcon(
                Lucide.Heart, contentDescription = "heart rate",
                tint = color, font = style,
            )
        }
    } else {
        // Text is single-line with no wrapping, so overlong values are handled by AppText rather
        // than by adding lines.
        AppText(text, color = color, style = style, maxLines = 1, textAlign = align, softWrap = false, modifier = modifier)
    }
}

@Composable
private fun Figure(text: String, style: TextStyle) {
    // Single-line figure text that may shrink down to SPLIT_MIN_SCALE.
    AppText(text, style = style, maxLines = 1, softWrap = false, minScale = SPLIT_MIN_SCALE)
}

/** Our value above theirs, the latter in secondary ink; a missing value shows as a dash. */
@Composable
private fun Stacked(mine: String?, theirs: String?, style: TextStyle) {
    // Both lines are end-aligned so the two sides' numbers line up on their right edge.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
        // Side A uses the caller's style. Side B is always a tabular caption2 in the secondary
        // colour, whatever style is passed.
        AppText(mine ?: EM_DASH, style = style, maxLines = 1, minScale = SPLIT_MIN_SCALE)
        AppText(
            theirs ?: EM_DASH,
            color = AppTheme.Palette.textSecondary,
            style = AppTheme.Typography.caption2.copy(fontFeatureSettings = "tnum"),
            maxLines = 1,
            minScale = SPLIT_MIN_SCALE,
        )
    }
}

/** The primary delta as a signed number, A minus B. */
@Composable
private fun PrimaryDelta(model: HeadToHeadModel, aPace: Double?, bPace: Double?, aW: Int?, bW: Int?, style: TextStyle) {
    // With either value missing the cell shows a dash, and no colour judgement is made.
    if (model.primary == HeadToHeadPrimary.Pace) {
        if (aPace == null || bPace == null) {
            AppText(EM_DASH, color = AppTheme.Palette.textSecondary, style = style)
        } else {
            // Lower pace is better, so A is ahead when aPace < bPace. For example, 105.3 against
            // 106.0 gives "-0.7" in the success colour. A tie needs exactly equal doubles.
            val d = aPace - bPace
            AppText(String.format(Locale.ROOT, "%+.1f", d), color = deltaColour(aPace < bPace, aPace == bPace),
                style = style, maxLines = 1, minScale = SPLIT_MIN_SCALE)
        }
    } else {
        if (aW == null || bW == null) {
            AppText(EM_DASH, color = AppTheme.Palette.textSecondary, style = style)
        } else {
            // Higher watts are better. For example, 250 against 240 gives "+10" in the success
            // colour, and 240 against 250 gives "-10" in the error colour.
            val d = aW - bW
            AppText(String.format(Locale.ROOT, "%+d", d), color = deltaColour(d > 0, d == 0),
                style = style, maxLines = 1, minScale = SPLIT_MIN_SCALE)
        }
    }
}

/**
 * The total cell: reference A's figure with its signed gap to B beneath.
 */
@Composable
private fun TotalCell(a: Double?, b: Double?, byDistance: Boolean, style: TextStyle) {
    // A longer distance wins, or a shorter duration. When either value is missing, aWins is false
    // and no delta line is drawn.
    val aWins = if (a != null && b != null) (if (byDistance) a > b else a < b) else false
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
        AppText(
            when {
                a == null -> EM_DASH
                // Distance shows as a rounded whole number. Time uses LiveFormat.hms, with a dash
                // if that returns null.
                byDistance -> Rounding.halfAwayFromZeroToInt(a).toString()
                else -> LiveFormat.hms(a) ?: EM_DASH
            },
            style = style, maxLines = 1, minScale = SPLIT_MIN_SCALE,
        )
        if (a != null && b != null) {
            // The delta is A minus B in the same units as the figure above it.
            val d = a - b
            // The tie thresholds match what is printed: under half a metre rounds to ±0, and under
            // 0.05 s prints as ±0.0. For example, d = 0.04 s is a tie and is drawn in the
            // secondary colour.
            val tie = if (byDistance) abs(d) < 0.5 else abs(d) < 0.05
            AppText(
                if (byDistance) String.format(Locale.ROOT, "%+d", Rounding.halfAwayFromZeroToInt(d))
                else String.format(Locale.ROOT, "%+.1f", d),
                color = deltaColour(aWins, tie),
                style = AppTheme.Typography.caption2.copy(fontFeatureSettings = "tnum"),
                maxLines = 1, minScale = SPLIT_MIN_SCALE,
            )
        }
    }
}

@Composable
private fun deltaColour(ahead: Boolean, tie: Boolean): Color = when {
    tie -> AppTheme.Palette.textSecondary
    ahead -> AppTheme.Palette.success
    else -> AppTheme.Palette.error
}

// Lists both sides' figures; each delta is left minus right, "—" when either side is missing.
@Composable
private fun Figures(model: HeadToHeadModel) {
    // Used only when the answer has no parts. It compares the two whole pieces row by row.
    val left = model.answer.a.piece
    val right = model.answer.b.piece
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppTheme.Spacing.md),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The header row carries each side's headline figure from the model and the Δ column
        // title.
        FigureRow("", model.figure(left), model.figure(right), "Δ", isHeader = true)
        // Watts are read as non-null here, so the watts delta is always printed, for example
        // "+12".
        FigureRow("Watts", left.watts.toString(), right.watts.toString(),
            String.format(Locale.ROOT, "%+d", left.watts - right.watts))
        // Missing pace shows a dash, and its delta shows a dash unless both sides have a pace.
        val ap = left.pace?.let { PaceMath.formatTenths(it) } ?: EM_DASH
        val bp = right.pace?.let { PaceMath.formatTenths(it) } ?: EM_DASH
        val dp = if (left.pace != null && right.pace != null) {
            String.format(Locale.ROOT, "%+.1f", left.pace!! - right.pace!!)
        } else EM_DASH
        FigureRow("/500", ap, bp, dp)
        val asp = left.spm?.toString() ?: EM_DASH
        val bsp = right.spm?.toString() ?: EM_DASH
        // Stroke-rate delta is A minus B as a signed integer, or a dash if either side lacks it.
        val dsp = if (left.spm != null && right.spm != null) {
            String.format(Locale.ROOT, "%+d", left.spm!! - right.spm!!)
        } else EM_DASH
        FigureRow("spm", asp, bsp, dsp)
        // A missing heart rate shows HATCH rather than a dash. The delta still falls back to
        // EM_DASH.
        val ahr = left.hr?.toString() ?: HATCH
        val bhr = right.hr?.toString() ?: HATCH
        val dhr = if (left.hr != null && right.hr != null) {
            String.format(Locale.ROOT, "%+d", left.hr!! - right.hr!!)
        } else EM_DASH
        // The "♥" name is passed as plain text here; FigureRow uses AppText, not HeartOrText.
        FigureRow("♥", ahr, bhr, dhr)
        AppText(
            text = "Watts is calculated from distance and time on both sides, so the Δ is real.",
            modifier = Modifier.fillMaxWidth().padding(vertical = AppTheme.Spacing.sm),
            style = AppTheme.Typography.caption2,
            color = AppTheme.Palette.textSecondary,
        )
    }
}

@Composable
private fun FigureRow(name: String, mine: String, theirs: String, delta: String, isHeader: Boolean = false) {
    // The header row is a semibold caption2 in the secondary colour. Body rows use footnote in the
    // primary colour with a taller minimum height.
    val fontStyle = if (isHeader) AppTheme.Typography.caption2.copy(fontWeight = FontWeight.SemiBold) else AppTheme.Typography.footnote
    val color = if (isHeader) AppTheme.Palette.textSecondary else AppTheme.Palette.textPrimary
    Row(
        Modifier.fillMaxWidth().heightIn(min = if (isHeader) AppTheme.ControlHeight.sm else AppTheme.ControlHeight.tap),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AppText(name, style = fontStyle, color = color)
        // The spacer pushes the three fixed-width columns to the end edge, so they align across
        // rows whatever the name's length.
        Spacer(Modifier.weight(1f))
        AppText(mine, Modifier.width(FIGURE_COL), style = fontStyle.copy(fontFeatureSettings = "tnum"), color = color, textAlign = TextAlign.End)
        AppText(theirs, Modifier.width(FIGURE_COL), style = fontStyle.copy(fontFeatureSettings = "tnum"), color = color, textAlign = TextAlign.End)
        // The delta column is always in the secondary colour, without any ahead-or-behind
        // colouring.
        AppText(delta, Modifier.width(FIGURE_DELTA_COL), style = fontStyle.copy(fontFeatureSettings = "tnum"), color = AppTheme.Palette.textSecondary, textAlign = TextAlign.End)
    }
}

/**
 * For example, "2k" and "2k" give "both 2k", while "2k" and "5k" give "2k against 5k".
 */
fun headToHeadContexts(a: String, b: String): String =
    if (a == b) "both $a" else "$a against $b"

// Split table: header band, a header row, one row per part and a total row.
@Composable
private fun SplitTable(model: HeadToHeadModel, parts: List<PiecePart>) {
    val answer = model.answer
    // The total column shows distance or duration as chosen by the answer, independently of the x
    // axis.
    val byDistanceTotal = answer.totalIsDistance
    val hasHr = answer.hasHr
    val left = answer.a.piece
    val right = answer.b.piece
    Column(Modifier.fillMaxWidth()) {
        // Unit for the subtitle step: metres on a distance axis, seconds otherwise.
        val travel = if (answer.axis == "distance") "m" else "s"
        // Subtitle: part count times the step between the first two part boundaries.
        SectionBand("Split", if (parts.size > 1) "${parts.size} × ${Rounding.halfAwayFromZeroToInt(parts[1].boundary - parts[0].boundary)} $travel" else null)
        Column(
            Modifier.fillMaxWidth().padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.sm),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
        ) {
            // Header row with the column titles.
            val headStyle = AppTheme.Typography.caption2.copy(fontWeight = FontWeight.SemiBold)
            // The header, part and summary rows all pass the same hasHr and byDistanceTotal, so
            // their columns match.
            SplitRow { splitRowHeaders(hasHr, headStyle, model, byDistanceTotal) }
            val lineStyle = AppTheme.Typography.caption.copy(fontFeatureSettings = "tnum")
            // One row per part, in list order, each showing both sides' values for that part.
            parts.forEach { part ->
                SplitRow { splitRowValues(hasHr, part, answer, lineStyle, model, byDistanceTotal) }
            }
            // The divider separates the part rows from the whole-piece summary row.
            SystemDivider()
            // Total row for both pieces.
            val rideStyle = AppTheme.Typography.caption.copy(fontWeight = FontWeight.Bold, fontFeatureSettings = "tnum")
            // The summary row uses the bold tabular style and both pieces' whole figures.
            SplitRow { splitRowContent(hasHr, rideStyle, model, left, right, byDistanceTotal) }
        }
        // A footnote under the table, inset to the same horizontal margin as the rows above.
        AppText(
            "Each part is the average of what the erg reported over it. The right column is the race — the clock over the seconds you are ahead. Watts is the erg's own, or cube-law where a piece recorded none.",
            Modifier.fillMaxWidth().padding(horizontal = AppTheme.Spacing.md).padding(bottom = AppTheme.Spacing.sm), style = AppTheme.Typography.caption2, color = AppTheme.Palette.textSecondary,
        )
    }
}
