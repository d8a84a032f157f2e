package app.zenmerex.android.ui.history

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp

import app.zenmerex.android.domain.ExportCard
import app.zenmerex.android.domain.IntensityBand
import app.zenmerex.android.domain.LiveFormat
import app.zenmerex.android.domain.PaceMath
import app.zenmerex.android.domain.PowerDisplay
import app.zenmerex.android.domain.SegmentRole
import app.zenmerex.android.domain.SessionSplits
import app.zenmerex.android.domain.Split
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.BandSlabValue
import app.zenmerex.android.ui.shared.HairlineDivider
import app.zenmerex.android.ui.shared.appPress
import app.zenmerex.android.ui.shared.appRowHighlight
import app.zenmerex.android.ui.shared.needsStackedLayout

/// The session's splits as a column table, or as stacked blocks when the density
/// calls for a stacked layout. `onOpenPiece` opens a work piece on tap;
/// `onSelectSplit` selects one and `selectedSplit` highlights it.
@Composable
fun SplitsTable(
    splits: List<Split>,
    pb5kSeconds: Int?,
    modifier: Modifier = Modifier,
    roles: List<SegmentRole> = emptyList(),
    foldsRest: Boolean = false,
    onOpenPiece: ((Split) -> Unit)? = null,
    stripeBleed: Dp = AppTheme.Spacing.md,
    rowHeight: Dp? = null,
    selectedSplit: Int? = null,
    onSelectSplit: ((Split, Int) -> Unit)? = null,
    showsHeader: Boolean = true,
    showsRests: Boolean = true,
) {
    // Rebuilt only when one of these four keys changes; `pb5kSeconds` is left out because the
    // lines do not depend on it.
    val lines = remember(splits, roles, foldsRest, showsRests) {
        lines(splits, roles, foldsRest, showsRests)
    }
    if (LocalDensity.current.needsStackedLayout) {
        StackedSplits(lines, pb5kSeconds, foldsRest, modifier)
    } else {
        SplitsGrid(
            lines,
            pb5kSeconds,
            foldsRest,
            onOpenPiece,
            stripeBleed,
            modifier,
            rowHeight,
            selectedSplit,
            onSelectSplit,
            showsHeader,
        )
    }
}

/// Aligns the stored roles to the splits; delegates to [SessionSplits.alignedRoles].
fun alignedRoles(roles: List<SegmentRole>, splits: List<Split>): List<SegmentRole> =
    SessionSplits.alignedRoles(roles, splits)

/// The split as an export-card row, so the table's watts band comes from the same
/// projection as the export card.
fun Split.exportRow(): ExportCard.Row = ExportCard.Row(
    durationSeconds = durationSeconds,
    distanceMeters = distanceMeters,
    watts = watts,
    strokeRate = strokeRate,
    avgHR = avgHR,
    restSeconds = restSeconds,
)

/// One rendered line: a work piece or the rest that follows it.
private sealed interface Line {
    // `number` is 0 for warm-up and cool-down. `index` is the split's position in `splits`, not in
    // the rendered lines, so selection stays correct when rest lines are interleaved.
    data class Work(val split: Split, val role: SegmentRole?, val number: Int, val index: Int) : Line
    data class Rest(val split: Split) : Line
}

/// Flattens the splits into rendered lines: each split as a work line (warm-up and
/// cool-down unnumbered, main pieces numbered), followed by its rest line when rests
/// are shown and not folded into a column.
private fun lines(
    splits: List<Split>,
    roles: List<SegmentRole>,
    foldsRest: Boolean,
    showsRests: Boolean,
): List<Line> {
    // Only main pieces advance the count. A split with no role, because `roles` is shorter, counts
    // as main. For example, roles [Warmup, Work, Work, Cooldown] give numbers 0, 1, 2, 0.
    var main = 0
    val out = mutableListOf<Line>()
    splits.forEachIndexed { i, s ->
        when (val role = roles.getOrNull(i)) {
            SegmentRole.Warmup, SegmentRole.Cooldown -> out.add(Line.Work(s, role, 0, i))
            else -> {
                main += 1
                out.add(Line.Work(s, role, main, i))
            }
        }
        // A measured rest follows its split as its own line unless it is folded into a column.
        val rest = s.restSeconds
        // A null or zero rest adds no line. Folded rests never get their own line, which is why a
        // rest row needs no rest column.
        if (!foldsRest && showsRests && rest != null && rest > 0) out.add(Line.Rest(s))
    }
    return out
}

/// The shared cell font: footnote with tabular figures.
private val cellFont: TextStyle
    @Composable get() = AppTheme.Typography.footnote.copy(fontFeatureSettings = "tnum")

@Composable
private fun SplitsGrid(
    lines: List<Line>,
    pb5kSeconds: Int?,
    foldsRest: Boolean,
    onOpenPiece: ((Split) -> Unit)?,
    stripeBleed: Dp,
    modifier: Modifier,
    rowHeight: Dp?,
    selectedSplit: Int?,
    onSelectSplit: ((Split, Int) -> Unit)?,
    showsHeader: Boolean,
) {
    val stripe = AppTheme.Palette.textPrimary.copy(alpha = ZEBRA_WASH)
    Column(modifier.fillMaxWidth()) {
        if (showsHeader) {
            SplitsTableHeaderRow(foldsRest, stripeBleed)
        }
        // Striping alternates over rendered lines, rest lines included, so a work piece's stripe
        // depends on how many rests precede it.
        lines.forEachIndexed { index, line ->
            val fill = if (index % 2 == 0) Color.Transparent else stripe
            // Odd rows get a stripe that bleeds `stripeBleed` past each side;
            // the cells keep their edge.
            val rowModifier = Modifier.fillMaxWidth().drawBehind {
                if (fill != Color.Transparent) {
                    val bleedPx = stripeBleed.toPx()
                    // The negative x offset and widened size paint outside the row's bounds. The
                    // stripe shows past the cells unless a parent clips.
                    drawRect(
                        fill,
                        topLeft = androidx.compose.ui.geometry.Offset(-bleedPx, 0f),
                        size = androidx.compose.ui.geometry.Size(
                            size.width + bleedPx * 2,
                            size.height,
                        ),
                    )
                }
            }
            when (line) {
                is Line.Work -> {
                    // Selection wins over opening: with both callbacks set, a tap only selects.
                    // Rest rows never get a tap handler.
                    val tapPiece = if (onSelectSplit != null) {
                        Modifier
                            .appPress(
                                onClick = { onSelectSplit(line.split, line.index) },
                                onClickLabel = "Shows this interval on the graph",
                            )
                            .appRowHighlight(
                                on = selectedSplit == line.index,
                                bleed = stripeBleed,
                            )
                    } else if (onOpenPiece != null) {
                        // `plainTap` gives no pressed indication.
                        Modifier.plainTap { onOpenPiece(line.split) }
                    } else {
                        Modifier
                    }
                    WorkRow(
                        line.split,
                        line.role,
                        line.number,
                        pb5kSeconds,
                        foldsRest,
                        rowModifier.then(tapPiece),
                        rowHeight,
                    )
                }
                is Line.Rest -> RestRow(line.split, rowModifier, rowHeight)
            }
        }
    }
}

/// The grid's column header with a hairline under it that bleeds `stripeBleed` past each side.
@Composable
fun SplitsTableHeaderRow(foldsRest: Boolean = false, stripeBleed: Dp = AppTheme.Spacing.md) {
    Column(Modifier.fillMaxWidth()) {
        Header(foldsRest)
        HairlineDivider(modifier = Modifier.bleedHorizontally(stripeBleed))
    }
}

@Composable
private fun Header(foldsRest: Boolean) {
    // Section-label font in faint ink.
    val font = AppTheme.Typography.sectionLabel
    val ink = AppTheme.Palette.inkFaint
    // The header band: the font size scaled by its line-height value.
    val band = with(LocalDensity.current) { font.fontSize.toDp() } * font.lineHeight.value
    Row(
        Modifier.fillMaxWidth()
            .padding(vertical = AppTheme.Spacing.micro)
            .height(band),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The header's cells must match the work row's cells one to one: "#", time, W, /500m, spm,
        // ♥, plus rest only when folded.
        Cell("#", font, leading = true, color = ink)
        // `listOfNotNull` drops the rest column unless `foldsRest`, keeping 6 or 7 columns in step
        // with `WorkRow`.
        listOfNotNull(
            "time",
            "W",
            "/500m",
            "spm",
            "♥",
            "rest".takeIf { foldsRest },
        ).forEach { Cell(it.uppercase(), font, leading = false, color = ink) }
    }
}

/**
 * The cell order here must follow `Header`. Every zero or negative measure shows "—".
 */
@Composable
private fun WorkRow(
    s: Split,
    role: SegmentRole?,
    number: Int,
    pb5kSeconds: Int?,
    foldsRest: Boolean,
    modifier: Modifier,
    rowHeight: Dp? = null,
) {
    val font = cellFont
    Row(
        modifier.padding(vertical = AppTheme.Spacing.xs)
            .minHeight(rowHeight),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IndexCell(role, number, font)
        Cell(if (s.durationSeconds > 0) LiveFormat.hms(s.durationSeconds) else "—", font, false, null)
        WattsCell(s, pb5kSeconds, font)
        Cell(if (s.paceSecondsPer500m > 0) PaceMath.formatTenths(s.paceSecondsPer500m) else "—", font, false, null)
        Cell(if (s.strokeRate > 0) "${s.strokeRate}" else "—", font, false, null)
        Cell(
            if (s.avgHR > 0) "${s.avgHR}" else "—",
            font,
            false,
            if (s.avgHR > 0) AppTheme.Palette.heart else null,
        )
        // This column exists only when folded, matching the header's optional "REST".
        if (foldsRest) {
            // A null or non-positive rest becomes "—" in secondary ink, not the rest colour.
            val restLabel = s.restSeconds?.let { if (it > 0) LiveFormat.hms(it) else null }
            Cell(restLabel ?: "—", font, false, if (restLabel != null) AppTheme.Palette.rest else AppTheme.Palette.textSecondary)
        }
    }
}

@Composable
private fun RestRow(s: Split, modifier: Modifier, rowHeight: Dp? = null) {
    val font = cellFont
    // There are six cells and no rest column. Rest lines only exist when rests are not folded, so
    // the header then has six columns too.
    Row(
        modifier.padding(vertical = AppTheme.Spacing.xs)
            .minHeight(rowHeight)
            .alpha(AppTheme.Control.restRowOpacity),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A rest row uses the same cells as the work rows, at reduced opacity.
        Cell("rest", font, leading = true, color = null)
        // The rest's own duration, watts, pace, spm and heart rate.
        Cell(s.restSeconds?.let { LiveFormat.hms(it) } ?: "—", font, false, null)
        Cell(if (s.restWatts > 0) "${s.restWatts}" else "—", font, false, null)
        Cell(s.restPace?.let { PaceMath.formatTenths(it) } ?: "—", font, false, null)
        Cell(if (s.restStrokeRate > 0) "${s.restStrokeRate}" else "—", font, false, null)
        Cell(
            if (s.restHR > 0) "${s.restHR}" else "—",
            font,
            false,
            if (s.restHR > 0) AppTheme.Palette.heart else null,
        )
    }
}

/// The work row's watts cell: when the PB5K band places the split, the watts show
/// in the band slab; otherwise as a plain cell.
@Composable
private fun RowScope.WattsCell(
    s: Split,
    pb5kSeconds: Int?,
    font: TextStyle,
) {
    // The band is computed even for zero watts, but shown only when watts are positive and the
    // band is placed.
    val band = ExportCard.band(s.exportRow(), pb5kSeconds)
    if (s.watts > 0 && band.isPlaced) {
        // A weighted box anchors the slab to the cell's end edge.
        Box(
            Modifier.weight(1f),
            contentAlignment = androidx.compose.ui.Alignment.CenterEnd,
        ) {
            // The grid passes the raw integer text, while the stacked layout formats it through
            // `PowerDisplay`.
            BandSlabValue(s.watts.toString(), band, font)
        }
    } else {
        Cell(if (s.watts > 0) "${s.watts}" else "—", font, false, null)
    }
}

/// The stacked layout's watts: the band slab only for real power with a placed
/// PB5K band, plain text otherwise.
@Composable
private fun StackedWatts(s: Split, band: IntensityBand) {
    if (s.watts > 0 && band.isPlaced) {
        BandSlabValue(PowerDisplay.string(s.watts), band, AppTheme.Typography.subheadline)
    } else {
        AppText(
            PowerDisplay.stringOrDash(s.watts),
            style = AppTheme.Typography.subheadline.copy(fontFeatureSettings = "tnum"),
        )
    }
}

/// An equal-weight cell so the columns line up across rows; one line, shrinking
/// to the slab-value minimum scale.
@Composable
private fun RowScope.Cell(text: String, font: TextStyle, leading: Boolean = false, color: Color? = null) {
    // Equal weight gives every column the same width. Text stays on one line and shrinks down to
    // the slab-value minimum scale instead of wrapping.
    AppText(
        text,
        Modifier.weight(1f),
        style = font,
        color = color ?: if (leading) AppTheme.Palette.textSecondary else AppTheme.Palette.textPrimary,
        maxLines = 1,
        textAlign = if (leading) TextAlign.Start else TextAlign.End,
        softWrap = false,
        minScale = AppTheme.MinScale.slabValue,
    )
}

/**
 * A null or main role shows the piece number.
 */
@Composable
private fun RowScope.IndexCell(role: SegmentRole?, number: Int, font: TextStyle) {
    when (role) {
        SegmentRole.Warmup -> Cell("WU", font, true, AppTheme.Palette.rest)
        SegmentRole.Cooldown -> Cell("CD", font, true, AppTheme.Palette.rest)
        else -> Cell("$number", font, true, null)
    }
}

/// The stacked presentation: each line is a label/value block, with hairlines
/// between the blocks.
@Composable
private fun StackedSplits(
    lines: List<Line>,
    pb5kSeconds: Int?,
    foldsRest: Boolean,
    modifier: Modifier,
) {
    Column(
        modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
    ) {
        lines.forEachIndexed { i, line ->
            when (line) {
                is Line.Work -> StackedBlock(
                    line.split,
                    stackedTitle(line.role, line.number),
                    if (foldsRest) line.split.restSeconds else null,
                    dimmed = false,
                    pb5kSeconds,
                )
                is Line.Rest -> StackedBlock(
                    line.split,
                    "rest",
                    rest = null,
                    dimmed = true,
                    pb5kSeconds,
                )
            }
            // Dividers go only between blocks, never after the last one.
            if (i < lines.lastIndex) HairlineDivider(AppTheme.Palette.separator)
        }
    }
}

/// A piece's title in the stacked layout: warm-up and cool-down by name, main
/// pieces by number.
private fun stackedTitle(role: SegmentRole?, number: Int): String = when (role) {
    SegmentRole.Warmup -> "Warm-up"
    SegmentRole.Cooldown -> "Cool-down"
    else -> "Rep $number"
}

@Composable
private fun StackedBlock(
    s: Split,
    title: String,
    rest: Double?,
    dimmed: Boolean,
    pb5kSeconds: Int?,
) {
    Column(
        Modifier.fillMaxWidth()
            .padding(vertical = AppTheme.Spacing.xs)
            .alpha(if (dimmed) AppTheme.Control.restRowOpacity else 1f),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
            verticalAlignment = Alignment.Bottom,
        ) {
            AppText(
                title,
                style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
            )
            Spacer(Modifier.weight(1f))
            // Only rest blocks are dimmed, so `dimmed` selects rest watts over banded work watts.
            if (dimmed) {
                // The rest's own recorded watts.
                AppText(
                    PowerDisplay.stringOrDash(s.restWatts),
                    style = AppTheme.Typography.subheadline.copy(fontFeatureSettings = "tnum"),
                )
            } else {
                // The work piece's watts, banded like the export card.
                StackedWatts(s, ExportCard.band(s.exportRow(), pb5kSeconds))
            }
        }
        stackedPairs(s, rest, dimmed).forEach { (label, value) ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
                verticalAlignment = Alignment.Bottom,
            ) {
                AppText(
                    label,
                    style = AppTheme.Typography.footnote,
                    color = AppTheme.Palette.textSecondary,
                )
                Spacer(Modifier.weight(1f))
                AppText(
                    value,
                    style = AppTheme.Typography.footnote.copy(fontFeatureSettings = "tnum"),
                    textAlign = TextAlign.End,
                )
            }
        }
    }
}

/// The label/value pairs a block shows — only fields with a positive measured value.
private fun stackedPairs(s: Split, rest: Double?, dimmed: Boolean): List<Pair<String, String>> {
    val out = mutableListOf<Pair<String, String>>()
    // Rest blocks list time, pace and heart rate only. Their watts are in the title row, and
    // stroke rate is not shown here, unlike the grid's rest row.
    if (dimmed) {
        s.restSeconds?.takeIf { it > 0 }?.let { out.add("time" to LiveFormat.hms(it)) }
        s.restPace?.takeIf { it > 0 }?.let { out.add("/500m" to PaceMath.formatTenths(it)) }
        if (s.restHR > 0) out.add("♥" to "${s.restHR}")
        return out
    }
    if (s.durationSeconds > 0) out.add("time" to LiveFormat.hms(s.durationSeconds))
    if (s.paceSecondsPer500m > 0) out.add("/500m" to PaceMath.formatTenths(s.paceSecondsPer500m))
    if (s.strokeRate > 0) out.add("spm" to "${s.strokeRate}")
    if (s.avgHR > 0) out.add("♥" to "${s.avgHR}")
    // `rest` is non-null only for folded rests passed in from `StackedSplits`.
    if (rest != null && rest > 0) out.add("rest" to LiveFormat.hms(rest))
    return out
}

/// Alpha of the zebra-stripe wash.
private const val ZEBRA_WASH = 0.04f

/// A minimum row height, less the vertical padding, when given; otherwise unchanged.
private fun Modifier.minHeight(height: Dp?): Modifier =
    if (height == null) this else heightIn(min = height - AppTheme.Spacing.xs * 2)

/// A tap without a pressed indication.
@Composable
private fun Modifier.plainTap(onClick: () -> Unit): Modifier {
    // The interaction source is remembered so the same instance survives recomposition.
    val interaction = androidx.compose.runtime.remember {
        androidx.compose.foundation.interaction.MutableInteractionSource()
    }
    return clickable(interaction, indication = null, onClick = onClick)
}

/// Measures the content `bleed` wider on each side while reporting the original
/// width, so it reaches past the parent's horizontal padding.
fun Modifier.bleedHorizontally(bleed: Dp): Modifier = layout { measurable, constraints ->
    val bleedPx = bleed.roundToPx() * 2
    val placeable = measurable.measure(
        if (constraints.hasBoundedWidth) {
            // With a bounded width, the max is widened by both bleeds, e.g. 300px becomes 364px.
            // An unbounded width is passed through unchanged.
            constraints.copy(maxWidth = constraints.maxWidth + bleedPx)
        } else {
            constraints
        },
    )
    // The reported width subtracts the bleed again, e.g. 364 becomes 300. It is floored at 0 in
    // case the content measured narrower than the bleed.
    val width = (placeable.width - bleedPx).coerceAtLeast(0)
    // Shifting left by one side's bleed centres the wider content over the reported width.
    layout(width, placeable.height) { placeable.place(-bleedPx / 2, 0) }
}
