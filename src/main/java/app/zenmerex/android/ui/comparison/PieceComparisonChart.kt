/*
 * Draws a piece-comparison line chart and its matching legend swatch with Compose Canvas.
 * `PieceComparisonChart` builds a `PieceChartGeometry` from the x values and lines, then sizes
 * left and optional right label gutters from measured tick labels. It draws the grid and labels,
 * then the line runs and scrub marks clipped to the plot band between those gutters. Tap and drag
 * positions go back through `geometry.indexAt` and are reported by `onScrub`. The caller feeds
 * that index back in as `scrubIndex` to draw the guide and dots. `PieceSwatch` reuses the same
 * solid-versus-dashed convention so legend entries match chart lines.
 */
package app.zenmerex.android.ui.comparison

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.zenmerex.android.ui.shared.AppTheme
import kotlin.math.max
import kotlin.math.sqrt

/// Compares piece lines over one shared horizontal scale; the pure geometry
/// is `PieceChartGeometry`. Faster lines draw solid in the success colour,
/// the others dashed in primary ink; secondary lines use the heart colour,
/// dimmed and dashed when not faster. `secondaryFormat` labels a right-hand
/// axis, and `onScrub` enables tap and drag scrubbing.
@Composable
fun PieceComparisonChart(
    x: List<Double>,
    lines: List<PieceLine>,
    invertY: Boolean,
    height: Dp,
    format: (Double) -> String,
    modifier: Modifier = Modifier,
    settleIndex: Int = 0,
    secondaryFormat: ((Double) -> String)? = null,
    scrubIndex: Int? = null,
    onScrub: ((Int) -> Unit)? = null
) {
    val geometry = PieceChartGeometry(x, lines, settleIndex, invertY)
    // Nothing is composed, not even the text measurer, when the geometry says there is nothing to
    // draw.
    if (!geometry.drawsChart) {
        return
    }
    val measurer = rememberTextMeasurer()
    val tickStyle = AppTheme.Typography.caption2.copy(color = AppTheme.Palette.textSecondary)
    val rightTickStyle = AppTheme.Typography.caption2.copy(color = AppTheme.Palette.heart)
    // `labels` is built index-for-index from these tick values, and the drawing loop relies on
    // that pairing.
    val tickValues = geometry.ticks(3)
    val labels = tickValues.map { measurer.measure(format(it), tickStyle) }
    val gutterGap = AppTheme.Spacing.microPlus
    val density = LocalDensity.current
    // The left gutter is as wide as the widest tick label plus `gutterGap`, so every label fits
    // left of the plot.
    val gutterPx = (labels.maxOfOrNull { it.size.width } ?: 0)
    val gutterDp = with(density) { gutterPx.toDp() } + gutterGap
    // `mapNotNull` drops ticks that have no secondary value. The result can then be shorter than
    // `tickValues`, which suppresses right labels further down.
    val rightLabels = secondaryFormat?.let { secondary ->
        tickValues.mapNotNull { geometry.secondaryValueAt(it)?.let { v -> measurer.measure(secondary(v), rightTickStyle) } }
    }.orEmpty()
    val rightGutterPx = rightLabels.maxOfOrNull { it.size.width } ?: 0
    // With no right labels the right gutter collapses to zero and the plot runs to the canvas
    // edge.
    val rightGutterDp = if (rightLabels.isNotEmpty()) with(density) { rightGutterPx.toDp() } + gutterGap else 0.dp
    val gridColor = AppTheme.Palette.cardInner
    val fasterColor = AppTheme.Palette.success
    val neutralColor = AppTheme.Palette.textPrimary
    val secondaryColor = AppTheme.Palette.heart
    val secondaryFasterColor = AppTheme.Palette.heartDim
    val scrubGuide = AppTheme.Palette.textSecondary.copy(alpha = 0.5f)
    val faintOpacity = AppTheme.Chart.compareStrokeOpacity
    val linePx = AppTheme.Chart.compareStrokeWidth
    val averagePx = AppTheme.Chart.compareAverageWidth
    // The theme value is used as a dot area, and the radius is derived from it as r = sqrt(A/π).
    // For example, an area of 12.57 gives a radius of about 2 dp.
    val dotRadius = sqrt(AppTheme.Chart.compareCrosshairDot / Math.PI.toFloat()).dp
    val domain = geometry.domain
    val secondaryDomain = geometry.secondaryDomain
    // Tap or drag scrubs the track: the index under the touch is reported
    // through `onScrub`. No gesture is attached when `onScrub` is null.
    val scrubbable = if (onScrub == null) {
        Modifier
    } else {
        Modifier
            .pointerInput(x, gutterDp, rightGutterDp) {
                detectTapGestures { offset ->
                    geometry.indexAt(offset.x, gutterDp.toPx(), size.width - rightGutterDp.toPx())?.let { onScrub(it) }
                }
            }
            .pointerInput(x, gutterDp, rightGutterDp) {
                detectDragGestures(onDragStart = { offset ->
                    geometry.indexAt(offset.x, gutterDp.toPx(), size.width - rightGutterDp.toPx())?.let { onScrub(it) }
                }, onDrag = { change, _ ->
                    geometry.indexAt(change.position.x, gutterDp.toPx(), size.width - rightGutterDp.toPx())?.let { onScrub(it) }
                })
            }
    }
    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .then(scrubbable)
    ) {
        val plotLeft = gutterDp.toPx()
        val plotRight = size.width - rightGutterDp.toPx()
        // Clamping to 1 px keeps the x mapping finite when the gutters together are wider than the
        // canvas.
        val plotWidth = max(1f, plotRight - plotLeft)
        val yLow = domain[0]
        // A near-zero span falls back to 1.0 so `yOf` never divides by zero. For example, domain
        // [5, 5] maps 5 to the bottom edge. This code reads `domain` as holding at least two
        // entries.
        val ySpan = (domain[1] - yLow).takeIf { kotlin.math.abs(it) > 1e-9 } ?: 1.0
        val xLow = x.firstOrNull() ?: 0.0
        // The first x value maps to `plotLeft` and the last to `plotRight`. For example, x = [0,
        // 10, 20] with `plotLeft` 40 and width 200 puts 10 at 140.
        val xSpan = ((x.lastOrNull() ?: 1.0) - xLow).takeIf { kotlin.math.abs(it) > 1e-9 } ?: 1.0

        // `domain[0]` maps to the bottom and `domain[1]` to the top. For example, domain [10, 20]
        // with height 100 puts 15 at y = 50.
        fun yOf(value: Double): Float =
            (size.height * (1.0 - (value - yLow) / ySpan)).toFloat()

        fun xOf(value: Double): Float =
            plotLeft + (plotWidth * ((value - xLow) / xSpan)).toFloat()

        tickValues.forEachIndexed { index, tick ->
            val y = yOf(tick)
            drawLine(
                gridColor,
                Offset(plotLeft, y),
                Offset(plotRight, y),
                strokeWidth = CompareChart.GRID_WIDTH.toPx(),
                cap = StrokeCap.Round
            )
            val label = labels[index]
            drawText(
                label,
                topLeft = Offset(plotLeft - gutterGap.toPx() - label.size.width, y - label.size.height / 2f)
            )
            // Right labels are drawn only when every tick produced one, so the indexes of the two
            // label lists line up.
            if (secondaryDomain != null && rightLabels.size == tickValues.size) {
                val rightLabel = rightLabels[index]
                drawText(
                    rightLabel,
                    topLeft = Offset(size.width - rightLabel.size.width, y - rightLabel.size.height / 2f)
                )
            }
        }
        // Dashed lines are clipped to the plot band so the first/last dash
        // cannot inject ink into the right gutter column.
        clipRect(
            left = plotLeft,
            top = 0f,
            right = plotRight,
            bottom = size.height
        ) {
            geometry.runs.forEach { run ->
                val line = run.line
                val color = when {
                    // Secondary lines take the heart colour when faster and the dim heart colour
                    // otherwise, checked before the general faster case.
                    line.secondary -> if (line.isFaster) secondaryColor else secondaryFasterColor
                    line.isFaster -> fasterColor
                    else -> neutralColor
                }
                // When an average line exists, the other lines draw faint
                // beneath it; otherwise every line draws at full weight.
                val opacity = if (line.isAverage || !geometry.hasAverage) 1f else faintOpacity
                // Average and secondary lines both use the heavier `averagePx` stroke.
                val width = if (line.isAverage || line.secondary) averagePx else linePx
                val effect = if (line.isFaster) {
                    null
                } else {
                    // Dash and gap share the same length, matching the pattern in `PieceSwatch`.
                    PathEffect.dashPathEffect(floatArrayOf(CompareChart.DASH.toPx(), CompareChart.DASH.toPx()), 0f)
                }
                val path = Path()
                run.points.forEachIndexed { index, pt ->
                    val sx = xOf(pt.first)
                    val sy = yOf(pt.second)
                    // Each run starts a fresh subpath at its first point, so separate runs are
                    // never joined.
                    if (index == 0) path.moveTo(sx, sy) else path.lineTo(sx, sy)
                }
                drawPath(
                    path,
                    color = color,
                    alpha = opacity,
                    style = Stroke(width = width.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round, pathEffect = effect)
                )
            }
            // A guide at the scrubbed column, plus a dot for each value
            // `markables` reports there.
            scrubIndex?.let { index ->
                if (index in x.indices) {
                    val sx = xOf(x[index])
                    drawLine(
                        scrubGuide,
                        Offset(sx, 0f),
                        Offset(sx, size.height),
                        strokeWidth = AppTheme.Spacing.hairline.toPx()
                    )
                    // Each pair gives the value to mark and whether it is faster, which picks the
                    // dot colour. Dots are drawn inside the clip, so a dot at the band edge can be
                    // cut.
                    geometry.markables(index).forEach { (value, faster) ->
                        drawCircle(
                            color = if (faster) fasterColor else neutralColor,
                            radius = dotRadius.toPx(),
                            center = Offset(sx, yOf(value))
                        )
                    }
                }
            }
        }
    }
}

/// Alpha of a faded swatch.
private const val SWATCH_FADED = 0.3f

/// One piece's legend swatch: a filled capsule in the success colour when
/// `isFaster`, otherwise a dashed band in primary ink. `isFaded` dims it.
@Composable
fun PieceSwatch(modifier: Modifier = Modifier, isFaster: Boolean = false, isFaded: Boolean = false) {
    val fasterColor = AppTheme.Palette.success
    val neutralColor = AppTheme.Palette.textPrimary
    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(AppTheme.Chart.compareSwatchHeight)
    ) {
        // Fading changes only the alpha, never the colour or shape.
        val opacity = if (isFaded) SWATCH_FADED else 1f
        if (isFaster) {
            // A corner radius of half the height turns the rectangle into a capsule.
            drawRoundRect(fasterColor, cornerRadius = CornerRadius(size.height / 2f), alpha = opacity)
        } else {
            val y = size.height / 2f
            // A stroke as thick as the canvas is tall makes the dashes fill the swatch's full
            // height.
            drawLine(
                neutralColor, Offset(0f, y), Offset(size.width, y), strokeWidth = size.height,
                pathEffect = PathEffect.dashPathEffect(
                    floatArrayOf(CompareChart.DASH.toPx(), CompareChart.DASH.toPx()), 0f
                ),
                alpha = opacity
            )
        }
    }
}
