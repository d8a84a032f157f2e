package app.zenmerex.android.ui.library

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import app.zenmerex.android.domain.PowerDisplay
import app.zenmerex.android.domain.Rounding
import app.zenmerex.android.domain.SessionTime
import app.zenmerex.android.sync.WorkoutAttempt
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.needsStackedLayout
import kotlin.math.abs
import kotlin.math.max

/** Alpha factor of the non-floor grid lines relative to the separator. */
private const val FAINT_GRID = 0.75f

/** Width of the non-floor grid lines, in dp-scaled pixels. */
private const val HALF_LINE = 0.5f

/** Value labels for attempt trends: watts rounded half away from zero. */
val attemptTrendFormat: (Double) -> String = { PowerDisplay.string(Rounding.halfAwayFromZeroToInt(it)) }

/**
 * Trend points in reversed list order, only the rows that carry positive watts.
 *
 * Rows on a version other than [currentVersion] are flagged so they are drawn distinctly.
 */
fun trendPoints(attempts: List<WorkoutAttempt>, currentVersion: String): List<TrendPoint> =
    attempts.reversed().mapNotNull { attempt ->
        val watt = attempt.smartAvgWatt?.takeIf { it > 0 } ?: return@mapNotNull null
        // Rows with an empty version are never flagged as older. A null completion counts as
        // complete, so only a value below 1.0 marks a row partial.
        TrendPoint(
            id = attempt.sessionId, date = attempt.startedAt, zone = attempt.timezone, value = watt.toDouble(),
            isOlderVersion = attempt.version.isNotEmpty() && attempt.version != currentVersion,
            isPartial = (attempt.completion ?: 1.0) < 1.0,
        )
    }

fun attemptTrend(attempts: List<WorkoutAttempt>, currentVersion: String): AttemptTrend {
    val points = trendPoints(attempts, currentVersion)
    // The second argument counts the rows dropped for missing or non-positive watts.
    return AttemptTrend(
        points, attempts.size - points.size, true,
        "attempts", 5.0, false,
    )
}

/**
 * Dots sit inside a half-hit-target inset on each side, so the end dots keep a full tap target.
 * With width 300, hitPx 40 and 5 points, the inset is 20, the step is 65 and the last dot is at
 * plotX + 280. The max(1, count - 1) guard keeps a single point from dividing by zero and puts it
 * at the left inset.
 */
private fun dotX(i: Int, count: Int, plotX: Float, width: Float, hitPx: Float): Float {
    val inset = hitPx / 2f
    val usable = max(1f, width - inset * 2)
    return plotX + inset + i * usable / max(1, count - 1)
}

/**
 * Per-attempt value trend: a dot per attempt on an evenly spaced column grid,
 * with a numeric y-axis in the left gutter and an optional date axis below.
 *
 * The first, last and best columns carry value labels. Tapping near a column
 * toggles its selection through [onSelect]; selected and [highlighted]
 * attempts get a ring.
 *
 * Renders nothing when [AttemptTrend.drawsChart] is false or the layout is stacked.
 */
@Composable
fun AttemptTrendChart(
    trend: AttemptTrend,
    format: (Double) -> String,
    modifier: Modifier = Modifier,
    /** y-tick labels; defaults to [format]. */
    tickFormat: ((Double) -> String)? = null,
    /** The selected attempt id, drawn with a ring. */
    selected: String? = null,
    /** Enables tap selection; receives the tapped id, or null when the selected one is tapped again. */
    onSelect: ((String?) -> Unit)? = null,
    /** Attempt ids drawn with the selection ring. */
    highlighted: Set<String> = emptySet(),
    /** Whether the date labels strip is drawn below the plot. */
    showsDateAxis: Boolean = trend.showsDateAxis,
) {
    if (!trend.drawsChart) return
    if (LocalDensity.current.needsStackedLayout) return // stacked layouts skip the chart

    val points = trend.points
    val ticks = tickFormat ?: format

    val measurer = rememberTextMeasurer()
    val tickStyle = AppTheme.Typography.metricCaption.copy(color = AppTheme.Palette.labelTertiary)
    val labelStyle = AppTheme.Typography.metricCaption.copy(color = AppTheme.Palette.textPrimary)
    val dateLabelStyle = AppTheme.Typography.metricLabel
        .copy(color = AppTheme.Palette.textSecondary)
    val separator = AppTheme.Palette.separator
    val gridColor = separator.copy(
        alpha = separator.alpha * FAINT_GRID,
    )
    val maskColor = AppTheme.Palette.background
    val card = AppTheme.Palette.card
    val ink = AppTheme.Palette.textPrimary
    val muted = AppTheme.Palette.textSecondary

    // Value labels on the first and last columns plus the best one.
    val bestIndex = trend.bestIndex
    // On an empty list the last index is -1 and matches no column. With one point, 0 and the last
    // index collapse to one entry in the set.
    val labelled = (listOf(0, points.size - 1) + listOfNotNull(bestIndex)).toSet()

    val scale = TrendScale(points.map { it.value }, trend.higherIsBetter, trend.tickUnit)

    val top = AppTheme.Chart.topInset
    val h = AppTheme.Chart.plotHeight
    val gutter = AppTheme.Chart.tickGutter
    val tapModifier = if (onSelect == null) Modifier else Modifier.pointerInput(points, selected, onSelect) {
        detectTapGestures { tap ->
            val plotX = gutter.toPx()
            // This must match the Canvas geometry (gutter, max(1f) width, hitSize). Otherwise taps
            // resolve to columns other than the drawn dots.
            val width = max(1f, size.width - plotX)
            val hitPx = AppTheme.Chart.hitSize.toPx()
            // Nearest column, accepted only within half a hit target of its dot.
            val column = points.indices.minByOrNull { column ->
                abs(dotX(column, points.size, plotX, width, hitPx) - tap.x)
            } ?: return@detectTapGestures
            // The nearest column still counts only within half a hit target of its dot, so a tap
            // in the gap between spaced dots selects nothing.
            if (abs(dotX(column, points.size, plotX, width, hitPx) - tap.x) <= hitPx / 2f) {
                val id = points[column].id
                // Tapping the already-selected attempt clears the selection instead of reselecting
                // it.
                onSelect(if (selected == id) null else id)
            }
        }
    }

    // One accessibility node carrying the trend summary.
    val a11ySummary = trend.axisSummary(format)
    // Clearing descendant semantics leaves a single node, so only the summary is announced.
    Column(
        modifier = modifier.fillMaxWidth()
            .clearAndSetSemantics { contentDescription = a11ySummary },
    ) {
        Canvas(
            modifier = Modifier.fillMaxWidth().height(top + h + AppTheme.Chart.axisGap)
                .then(tapModifier),
        ) {
            val plotX = gutter.toPx()
            val plotW = max(1f, size.width - plotX)
            val topPx = top.toPx()
            val hPx = h.toPx()
            val hitPx = AppTheme.Chart.hitSize.toPx()

            // Grid lines with tick labels in the gutter: the floor line at full
            // separator strength, the others faint and thin.
            val axis = scale.axis
            // Lines run top to bottom. With axis.lines = 4, index 2 gives fraction 0.5 and a line
            // at mid-plot. Index == lines is the floor at the bottom edge.
            for (index in axis.first..axis.lines) {
                val fraction = index.toDouble() / axis.lines
                val y = topPx + (hPx * fraction).toFloat()
                val floor = index == axis.lines
                drawLine(
                    color = if (floor) separator else gridColor,
                    start = Offset(plotX, y), end = Offset(size.width, y),
                    strokeWidth = if (floor) AppTheme.Spacing.hairline.toPx() else HALF_LINE * density,
                )
                val tick = measurer.measure(ticks(scale.tickAt(fraction)), tickStyle)
                drawText(
                    tick,
                    topLeft = Offset(
                        gutter.toPx() - AppTheme.Spacing.xs.toPx() - tick.size.width,
                        y - tick.size.height / 2f,
                    ),
                )
            }

            // Dots, then rings, then value labels on a background mask.
            points.forEachIndexed { column, point ->
                val x = dotX(column, points.size, plotX, plotW, hitPx)
                // The y value is inverted because canvas y grows downward: a scale fraction of 1
                // lands on topPx and 0 on the floor.
                val y = topPx + ((1 - scale.fraction(point.value)) * hPx).toFloat()
                val isBest = bestIndex != null && column == bestIndex
                val dotRadius = (if (isBest) AppTheme.Chart.bestDotRadius else AppTheme.Chart.dotRadius).toPx()
                drawCircle(
                    when {
                        // An older version is checked before best, so an older-version best dot is
                        // still drawn hollow, only larger.
                        point.isOlderVersion -> card
                        isBest -> ink
                        else -> muted
                    },
                    dotRadius, Offset(x, y),
                )
                // The ring radius is reduced by half the stroke width so the stroke's outer edge
                // stays on the dot's edge.
                if (point.isOlderVersion) drawCircle(muted, dotRadius - AppTheme.Chart.ringWidth.toPx() / 2f, Offset(x, y), style = Stroke(AppTheme.Chart.ringWidth.toPx()))
                // Selected or highlighted attempts get an outer ring.
                if (point.id in highlighted || point.id == selected) drawCircle(
                    ink,
                    dotRadius + AppTheme.Chart.selectedRingGap.toPx() - AppTheme.Chart.selectedRingWidth.toPx() / 2f,
                    Offset(x, y),
                    style = Stroke(AppTheme.Chart.selectedRingWidth.toPx()),
                )
                if (column !in labelled) return@forEachIndexed
                val text = measurer.measure(format(point.value), labelStyle)
                val labelX = x - text.size.width / 2f
                val labelY = y - AppTheme.Chart.labelOffset.toPx() - text.size.height / 2f
                // The mask is drawn before the text and padded by micro on each side, so grid
                // lines and rings don't cut through the label.
                drawRect(
                    maskColor,
                    topLeft = Offset(labelX - AppTheme.Spacing.micro.toPx(), labelY),
                    size = Size(
                        text.size.width + AppTheme.Spacing.micro.toPx() * 2, text.size.height.toFloat(),
                    ),
                )
                drawText(text, topLeft = Offset(labelX, labelY))
            }

        }
        // Date labels under the labelled columns, in their own strip.
        if (showsDateAxis) Canvas(
            modifier = Modifier.fillMaxWidth().height(AppTheme.Spacing.md),
        ) {
            val plotX = gutter.toPx()
            val plotW = max(1f, size.width - plotX)
            val hitPx = AppTheme.Chart.hitSize.toPx()
            points.forEachIndexed { column, point ->
                if (column !in labelled) return@forEachIndexed
                val text = measurer.measure(SessionTime.date(point.date, point.zone), dateLabelStyle)
                drawText(
                    text,
                    topLeft = Offset(
                        dotX(column, points.size, plotX, plotW, hitPx) - text.size.width / 2f,
                        (size.height - text.size.height) / 2f,
                    ),
                )
            }
        }
    }
}

private class TrendScale(
    values: List<Double>,
    private val higherIsBetter: Boolean,
    unit: Double?,
) {
    /**
     * With no values the axis is built from 0.0 to 0.0.
     */
    val axis = TrendAxis.of(values.minOrNull() ?: 0.0, values.maxOrNull() ?: 0.0, unit)
    private val floorW = axis.floor
    /**
     * At least 1.0, so an axis whose floor equals its ceiling (a single value) never divides by
     * zero.
     */
    private val span = (axis.ceiling - axis.floor).coerceAtLeast(1.0)

    /** 0..1 chart position; with higherIsBetter the best value is at the top. */
    fun fraction(value: Double): Double {
        val up = (value - floorW) / span
        return if (higherIsBetter) up else 1.0 - up
    }

    /** The actual value at evenly spaced vertical tick position [t] (0 top ... 1 bottom). */
    fun tickAt(t: Double): Double = if (higherIsBetter) floorW + span - span * t else floorW + span * t
}
