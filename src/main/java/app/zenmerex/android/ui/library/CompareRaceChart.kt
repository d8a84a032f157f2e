/*
 * Draws a two-series per-rep power comparison: a readout row for one rep, a plot, rep-number
 * labels and a legend, stacked in that order. The plot and the label row both place rep i with xAt
 * and the same PlotInset, so points, the scrub line and labels line up when both get the same
 * width. Selection is owned by the caller: taps and drags on the plot report a rep index through
 * onSelect, and the chosen index comes back as selected to drive the readout, the scrub line, the
 * dots and the highlighted label. Reps with a non-positive value are treated as having no value.
 */
package app.zenmerex.android.ui.library

import android.graphics.BlurMaskFilter
import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import app.zenmerex.android.domain.PowerDisplay
import app.zenmerex.android.domain.Rounding
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import kotlin.math.max

/** Horizontal inset of the plot track, applied on both sides. */
private val PlotInset = AppTheme.Spacing.xsPlus
/**
 * Fractions of plot height measured up from the bottom; each is used both for a gridline and for
 * its watt label, so both land on the same y. For example 0.15 gives y = h * 0.85.
 */
private val GRID_STEPS = listOf(0.15, 0.5, 0.85)

/**
 * Two per-rep power series on a shared scale: this effort against the best, with the area between
 * them filled, a scrubbable rep selection, rep labels and a legend.
 */
@Composable
fun CompareRaceChart(
    mine: List<Int>,
    theirs: List<Int>,
    selected: Int?,
    onSelect: (Int?) -> Unit,
    modifier: Modifier = Modifier,
    repAmount: String? = null,
    mineLabel: String = "this",
    theirsLabel: String = "best",
) {
    // The longer series sets the rep count; reads from the shorter one are guarded by index checks
    // further down.
    val reps = maxOf(mine.size, theirs.size)
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs)) {
        // With nothing selected the readout shows rep 1.
        Readout(mine, theirs, selected ?: 0)
        Plot(mine, theirs, reps, selected, onSelect)
        XLabels(reps, selected)
        Legend(mineLabel, theirsLabel, repAmount)
    }
}

/** The x position of rep `i` across a track inset on both sides; a single rep sits centred. */
private fun xAt(i: Int, reps: Int, width: Float, inset: Float): Float {
    // The track is floored at 1 px so a width below twice the inset cannot yield a zero or
    // negative span.
    val track = maxOf(width - inset * 2f, 1f)
    // Example: width 300, inset 10, reps 5 gives track 280, so rep 2 sits at 10 + 280 * 2 / 4 =
    // 150; with one rep it sits at 300 / 2 = 150.
    return if (reps > 1) inset + track * i / (reps - 1) else width / 2f
}

/** Shared value domain over both series' positive values, padded; falls back to 0..1. */
private fun domain(mine: List<Int>, theirs: List<Int>): Pair<Double, Double> {
    // Non-positive values are dropped so missing reps do not pull the lower bound down to zero.
    val values = (mine + theirs).filter { it > 0 }.map { it.toDouble() }
    val lo = values.minOrNull() ?: return 0.0 to 1.0
    val hi = values.max()
    val span = hi - lo
    // When every positive value is equal there is no span to pad, so the value itself sets the pad
    // and it sits mid-plot.
    if (span <= 0.0) return (lo - lo * AppTheme.Chart.compareDomainPad) to (hi + hi * AppTheme.Chart.compareDomainPad)
    // Example: positive values 200, 250 and 300 give span 100, so the domain becomes 200 - 100p to
    // 300 + 100p, where p is compareDomainPad.
    val pad = span * AppTheme.Chart.compareDomainPad
    return (lo - pad) to (hi + pad)
}

@Composable
private fun Readout(mine: List<Int>, theirs: List<Int>, i: Int) {
    // An index past either series' end reads as 0 for that series.
    val m = if (i in mine.indices) mine[i] else 0
    val t = if (i in theirs.indices) theirs[i] else 0
    val container = AppTheme.Shape.continuous(AppTheme.Radius.lg)
    Row(
        Modifier
            .fillMaxWidth()
            .height(AppTheme.Control.raceReadoutHeight)
            .background(AppTheme.Palette.ink.copy(alpha = AppTheme.Control.panelWash), container)
            .border(AppTheme.Spacing.hairline, AppTheme.Palette.containerBorder, container)
            .padding(horizontal = AppTheme.Spacing.smPlus),
        Arrangement.Start, Alignment.CenterVertically,
    ) {
        val pad = Modifier.weight(1f).widthIn(min = AppTheme.Spacing.micro)
        val value = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.Bold, fontFeatureSettings = "tnum")
        AppText(
            "rep ${i + 1}",
            style = AppTheme.Typography.footnote.copy(fontWeight = FontWeight.Bold),
            maxLines = 1,
            softWrap = false,
        )
        Spacer(pad)
        AppText(PowerDisplay.string(m), style = value, color = AppTheme.Palette.compareThis, maxLines = 1, softWrap = false)
        Spacer(pad)
        AppText("vs", style = AppTheme.Typography.caption, color = AppTheme.Palette.inkFaint, maxLines = 1, softWrap = false)
        Spacer(pad)
        AppText(PowerDisplay.string(t), style = value, color = AppTheme.Palette.compareBest, maxLines = 1, softWrap = false)
        // The difference appears only when both values are positive, so a missing rep never shows
        // as a full-size gain or loss.
        if (m > 0 && t > 0) {
            Spacer(pad)
            val diff = m - t
            AppText(
                signed(diff),
                style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.ExtraBold, fontFeatureSettings = "tnum"),
                color = if (diff >= 0) AppTheme.Palette.compareThis else AppTheme.Palette.danger,
                maxLines = 1,
                softWrap = false,
            )
        }
    }
}

@Composable
private fun Plot(
    mine: List<Int>,
    theirs: List<Int>,
    reps: Int,
    selected: Int?,
    onSelect: (Int?) -> Unit,
) {
    // The domain is recomputed on each composition from both series, so both traces and the grid
    // labels share one scale.
    val (lo, hi) = domain(mine, theirs)
    val thisColour = AppTheme.Palette.compareThis
    val bestColour = AppTheme.Palette.compareBest
    val wedgeCol = AppTheme.Palette.ink.copy(alpha = AppTheme.Chart.compareWedgeOpacity)
    val ruleCol = AppTheme.Palette.hairline
    val scrubCol = AppTheme.Palette.inkFaint
    val ring = AppTheme.Palette.surface
    val density = LocalDensity.current
    val inset = with(density) { PlotInset.toPx() }

    // Maps a value to a y where hi is the top and lo is the bottom; example: height 200, lo 100,
    // hi 300, v 200 gives 200 * (1 - 0.5) = 100. The 0.001 floor keeps the divisor positive.
    fun y(height: Float, v: Int) = (height * (1 - (v - lo) / max(hi - lo, 0.001))).toFloat()
    fun xAtPx(w: Float, i: Int) = xAt(i, reps, w, inset)
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .height(AppTheme.Chart.comparePaneHeight)
            .pointerInput(reps) {
                // Example: width 300, inset 10, reps 5, x 90 gives w 280 and f about 0.286, and
                // 0.286 * 4 is about 1.14, which is passed to Rounding.halfAwayFromZeroToInt.
                fun pick(x: Float) {
                    if (reps <= 1) return
                    // Nearest rep on the inset track, clamped to the track's ends.
                    val w = maxOf(size.width - 2 * inset, 1f)
                    val f = ((x - inset) / w).coerceIn(0f, 1f)
                    onSelect(Rounding.halfAwayFromZeroToInt(f.toDouble() * (reps - 1)))
                }
                awaitEachGesture {
                    // requireUnconsumed = false lets a press start a selection even when something
                    // else has already consumed the down event.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    pick(down.position.x)
                    // The down position selects before any movement, so a plain tap picks a rep;
                    // each drag move is consumed after picking.
                    drag(down.id) { change -> pick(change.position.x); change.consume() }
                }
            },
    ) {
        // Plot x and y come from the box's constraints in pixels rather than from the canvas size,
        // and the grid value labels use the same numbers.
        val wPx = with(density) { maxWidth.toPx() }
        val hPx = with(density) { maxHeight.toPx() }
        Canvas(Modifier.fillMaxSize()) {
            val w = size.width; val h = size.height
            val track = maxOf(w - inset * 2f, 1f)
            val hair = AppTheme.Spacing.hairline.toPx()

            // Gridlines.
            for (f in GRID_STEPS) {
                // Same per-fraction formula as the labels below, so each line and its value share
                // a y.
                val yy = (h * (1 - f)).toFloat()
                drawRect(ruleCol, Offset(inset, yy - hair / 2f), Size(track, hair))
            }

            // Filled wedge between the two traces over the reps both have.
            val shared = (0 until reps).filter { i -> i in mine.indices && i in theirs.indices && mine[i] > 0 && theirs[i] > 0 }
            // At least two shared reps are needed to enclose an area. The path runs forward along
            // this effort's points, then back along the best's points, and closing it joins the
            // two ends. Non-adjacent shared reps are joined by straight edges.
            if (shared.size > 1) {
                val shape = Path()
                shared.forEachIndexed { idx, i ->
                    val px = xAtPx(wPx, i)
                    if (idx == 0) shape.moveTo(px, y(hPx, mine[i])) else shape.lineTo(px, y(hPx, mine[i]))
                }
                shared.asReversed().forEach { i -> shape.lineTo(xAtPx(wPx, i), y(hPx, theirs[i])) }
                shape.close()
                drawPath(shape, wedgeCol)
            }

            // Two traces; only this effort's gets a glow. Reps without a value are skipped.
            fun trace(values: List<Int>): Path {
                val p = Path()
                var first = true
                // Each positive value after the first is connected by a straight line from the
                // previous positive one, so gaps are bridged rather than breaking the trace.
                values.forEachIndexed { i, v ->
                    if (v > 0) {
                        if (first) { p.moveTo(xAtPx(wPx, i), y(hPx, v)); first = false }
                        else p.lineTo(xAtPx(wPx, i), y(hPx, v))
                    }
                }
                return p
            }
            // The best trace is drawn first so the glow and this effort's trace paint over it.
            drawPath(trace(theirs), bestColour, style = Stroke(AppTheme.Chart.compareBestWidth.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
            val mineTrace = trace(mine)
            // Blurred glow under this effort's trace, drawn on the native canvas for the blur mask filter.
            val glow = Paint().apply {
                isAntiAlias = true
                style = Paint.Style.STROKE
                strokeWidth = AppTheme.Chart.compareGlowWidth.toPx()
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
                color = thisColour.copy(alpha = AppTheme.Chart.compareGlowOpacity).toArgb()
                maskFilter = BlurMaskFilter(
                    AppTheme.Chart.compareGlowBlur.toPx() * 2f,
                    BlurMaskFilter.Blur.NORMAL,
                )
            }
            drawContext.canvas.nativeCanvas.drawPath(mineTrace.asAndroidPath(), glow)
            // Drawn after the glow so the sharp line sits on top of its blurred halo.
            drawPath(mineTrace, thisColour, style = Stroke(AppTheme.Chart.compareThisWidth.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))

            // Dashed scrub line and dots at the selected rep.
            if (selected != null) {
                // The selected index is placed with the same xAt mapping as the traces.
                val px = xAtPx(wPx, selected)
                drawLine(scrubCol, Offset(px, 0f), Offset(px, h), hair, pathEffect = PathEffect.dashPathEffect(AppTheme.Control.scrubDash.map { Dp(it).toPx() }.toFloatArray()))
                val r = AppTheme.Chart.dotRadius.toPx()
                val ringW = AppTheme.Chart.dotRing.toPx()
                fun dot(values: List<Int>, color: Color) {
                    // An index past the series' end reads as 0, and non-positive values get no
                    // dot.
                    val v = values.getOrElse(selected) { 0 }
                    if (v <= 0) return
                    val c = Offset(px, y(hPx, v))
                    drawCircle(color, r, c)
                    // The ring's radius is inset by half its stroke width so the stroke's outer
                    // edge meets the filled dot's edge at r.
                    drawCircle(ring, r - ringW / 2f, c, style = Stroke(ringW))
                }
                // This effort's dot is drawn last, so it covers the best's dot when the two values
                // coincide.
                dot(theirs, bestColour)
                dot(mine, thisColour)
            }
        }

        // Watt values for the gridlines, right-aligned at the track's trailing edge.
        for (f in GRID_STEPS) {
            // Example: lo 100, hi 300, f 0.5 gives label 200 at y = hPx * 0.5, the same height as
            // the middle gridline.
            val v = Rounding.halfAwayFromZeroToInt(lo + (hi - lo) * f)
            GridValue(PowerDisplay.string(v), (hPx * (1 - f)).toFloat(), wPx - inset)
        }
    }
}

/** A watt label whose trailing edge sits at [trailingPx], vertically centred on [yPx]. */
@Composable
private fun GridValue(text: String, yPx: Float, trailingPx: Float) {
    // The extra pad is added to the text height before halving, which raises the label by half the
    // pad relative to exact centring.
    val pad = with(LocalDensity.current) { AppTheme.Spacing.micro.roundToPx() }
    // The layout reports a 0 by 0 size and positions its text relative to its own origin. The text
    // is measured with unbounded constraints, so a long value is not squeezed.
    Layout(
        content = {
            AppText(text, style = AppTheme.Typography.caption2, color = AppTheme.Palette.inkFaint, maxLines = 1, softWrap = false)
        },
        measurePolicy = { measurables, _ ->
            val p = measurables.first().measure(Constraints())
            layout(0, 0) { p.place((trailingPx - p.width).toInt(), (yPx - (p.height + pad) / 2f).toInt()) }
        },
    )
}

@Composable
private fun XLabels(reps: Int, selected: Int?) {
    val density = LocalDensity.current
    val inset = with(density) { PlotInset.toPx() }
    // Rep numbers placed under the plot's x positions; the selected rep is drawn in full ink.
    Layout(
        modifier = Modifier.fillMaxWidth().height(AppTheme.Control.raceLabelRow),
        content = {
            for (i in 0 until maxOf(reps, 1)) {
                AppText(
                    (i + 1).toString(),
                    style = AppTheme.Typography.caption2,
                    color = if (selected == i) AppTheme.Palette.ink else AppTheme.Palette.inkFaint,
                    maxLines = 1,
                    softWrap = false,
                )
            }
        },
        measurePolicy = { measurables, constraints ->
            val w = constraints.maxWidth; val h = constraints.maxHeight
            val placeables = measurables.map { it.measure(Constraints()) }
            layout(w, h) {
                // Each label is centred on its rep's x from xAt, using the row's full width, and
                // centred vertically in the row. With zero reps, one label "1" is still drawn at
                // the centre.
                placeables.forEachIndexed { i, p -> p.place((xAt(i, maxOf(reps, 1), w.toFloat(), inset) - p.width / 2f).toInt(), (h - p.height) / 2) }
            }
        },
    )
}

@Composable
private fun Legend(mineLabel: String, theirsLabel: String, repAmount: String?) {
    // The weighted spacer pushes the units caption to the trailing edge after the two swatches.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.md), verticalAlignment = Alignment.CenterVertically) {
        Swatch(AppTheme.Palette.compareThis, mineLabel)
        Swatch(AppTheme.Palette.compareBest, theirsLabel)
        Spacer(Modifier.weight(1f))
        // When repAmount is given it is inserted into the caption; otherwise the plain per-rep
        // wording is used.
        AppText(
            repAmount?.let { "watts per $it rep" } ?: "watts per rep",
            style = AppTheme.Typography.caption,
            color = AppTheme.Palette.inkFaint,
            maxLines = 1,
            softWrap = false,
        )
    }
}

@Composable
private fun Swatch(color: Color, label: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.microPlus), verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier
                .size(AppTheme.Control.legendSwatchWidth, AppTheme.Control.compareSwatchHeightSmall)
                .background(color, AppTheme.Shape.continuous(AppTheme.Bar.segmentRadius)),
        )
        AppText(label, style = AppTheme.Typography.caption, color = AppTheme.Palette.inkFaint, maxLines = 1, softWrap = false)
    }
}
