package app.zenmerex.android.ui.history

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zenmerex.android.domain.IntervalBands
import app.zenmerex.android.domain.IntervalBar
import app.zenmerex.android.domain.LiveFormat
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.IntervalBarView
import app.zenmerex.android.ui.shared.token
import app.zenmerex.android.ui.shared.trimLineLeading
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.sqrt

/** One session trace — interval-band fills behind, hatched margins outside the zoomed rep, a hairline
 *  grid, the trace in tint over work and dim over rest, a dashed session-average rule and a solid
 *  split-average rule over the rep. */
@Composable
fun SessionTracePane(
    series: TraceSeries,
    bands: List<IntervalBands.Band>,
    scale: TraceScale,
    rep: ClosedFloatingPointRange<Double>?,
    average: Double,
    splitAverage: Double?,
    modifier: Modifier = Modifier,
) {
    val tint = series.kind.tint
    val dim = tint.copy(alpha = tint.alpha * AppTheme.Chart.freeTraceOpacity)
    val grid = AppTheme.Palette.cardInner
    val work = AppTheme.Palette.work
    // The fills run parallel to bands, so the band loop reads them by the same index. Bands whose
    // intensity is not placed fall back to the work colour.
    val bandFills = bands.map { if (it.intensity.isPlaced) AppTheme.Palette.bandFill(it.intensity.token()) else work }
    val hatch = AppTheme.Palette.bandHatch.copy(alpha = AppTheme.Chart.zoomHatch)
    val ink = AppTheme.Palette.ink

    Canvas(modifier.clipToBounds()) {
        val w = size.width; val h = size.height
        // Interval-band field behind everything — full-height columns for the bands inside the window.
        bands.forEachIndexed { i, band ->
            if (band.end <= scale.window.start || band.start >= scale.window.endInclusive) return@forEachIndexed
            val a = scale.x(band.start, w); val b = scale.x(band.end, w)
            // The width is clamped at zero, so a band whose end maps left of its start draws
            // nothing.
            drawRect(bandFills[i].copy(alpha = AppTheme.Chart.workBandTint), Offset(a, 0f), Size(max(b - a, 0f), h))
        }
        // Zoomed-in piece — hatch the parts of the window before its start and after its end.
        if (rep != null) {
            if (rep.start > scale.window.start) {
                val x = scale.x(rep.start, w)
                drawRect(hatch, Offset.Zero, Size(x, h))
            }
            if (rep.endInclusive < scale.window.endInclusive) {
                val edge = scale.x(rep.endInclusive, w)
                drawRect(hatch, Offset(edge, 0f), Size(w - edge, h))
            }
        }
        // Hairline grid — value ticks across, time ticks down.
        val hair = AppTheme.Chart.gridWidth.toPx()
        for (value in ChartTicks.y(scale.domain, series.kind)) {
            val at = scale.y(value.toDouble(), h)
            drawLine(grid, Offset(0f, at), Offset(w, at), hair)
        }
        for (value in ChartTicks.x(scale.window, rep)) {
            val at = scale.x(value, w)
            drawLine(grid, Offset(at, 0f), Offset(at, h), hair)
        }
        drawTrace(series, scale, tint, dim)
        // An average of zero or less draws no rule. The dash is 4dp on and 3dp off.
        if (average > 0) {
            val at = scale.y(average, h)
            drawLine(tint.copy(alpha = tint.alpha * AppTheme.Chart.averageRuleOpacity), Offset(0f, at), Offset(w, at),
                hair, pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx()), 0f))
        }
        // Split-average rule — solid, over the rep only.
        if (splitAverage != null && splitAverage > 0 && rep != null) {
            val at = scale.y(splitAverage, h)
            val x = scale.x(rep.start, w); val x1 = scale.x(rep.endInclusive, w)
            drawLine(
                color = ink.copy(alpha = ink.alpha * AppTheme.Chart.splitRuleOpacity),
                start = Offset(x, at), end = Offset(x1, at),
                strokeWidth = AppTheme.Chart.splitAverageWidth.toPx(),
            )
        }
    }
}

// The trace run by run — work stretches in tint, rest stretches in dim, the path breaking where the
// working flag flips. Only the indices visible in the window draw; a lone visible point draws as a dot.
private fun DrawScope.drawTrace(series: TraceSeries, scale: TraceScale, tint: Color, dim: Color) {
    val w = size.width; val h = size.height
    val stroke = Stroke(width = AppTheme.Chart.traceWidth.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
    for (run in series.runs) {
        val visible = series.visible(run, scale.window)
        // An empty visible range draws nothing. A single visible point draws as a dot whose radius
        // is half the stroke width, so it matches the trace thickness.
        if (visible.count() <= 1) {
            visible.firstOrNull()?.let { i ->
                val c = if (series.working[i]) tint else dim
                drawCircle(c, AppTheme.Chart.traceWidth.toPx() / 2, Offset(scale.x(series.t[i], w), scale.y(series.v[i], h)))
            }
            continue
        }
        var path = Path()
        // The path breaks where the working flag flips, and the flip sample ends the old path and
        // starts the new one, so the pieces meet with no gap. The segment into that sample takes
        // the old colour: working [T,T,F,F] draws 0→1→2 in tint and 2→3 in dim.
        var inWork = series.working[visible.first]
        path.moveTo(scale.x(series.t[visible.first], w), scale.y(series.v[visible.first], h))
        for (i in visible.first + 1..visible.last) {
            val x = scale.x(series.t[i], w)
            val y = scale.y(series.v[i], h)
            path.lineTo(x, y)
            if (series.working[i] != inWork) {
                drawPath(path, if (inWork) tint else dim, style = stroke)
                inWork = series.working[i]
                path = Path()
                path.moveTo(x, y)
            }
        }
        // The last stretch is drawn after the loop, since only flips draw inside it.
        drawPath(path, if (inWork) tint else dim, style = stroke)
    }
}

/**
 * The scrubber — a faint playhead rule at the scrubbed (or fallback) time plus a tinted dot on the
 * trace's nearest sample. Nothing draws when the time is outside the window.
 */
@Composable
fun SessionTraceScrub(series: TraceSeries, scale: TraceScale, scrub: ChartScrub, fallback: Double?, modifier: Modifier = Modifier) {
    val ink = AppTheme.Palette.ink
    val rule = ink.copy(alpha = ink.alpha * AppTheme.Chart.scrubRuleOpacity)
    val tint = series.kind.tint
    // Dot radius from the dot's area.
    val radius = with(LocalDensity.current) { sqrt(AppTheme.Control.scrubDot / PI.toFloat()).dp.toPx() }
    Canvas(modifier) {
        // A scrubbed time wins over the fallback. When both are null, nothing draws.
        val held = scrub.t ?: fallback ?: return@Canvas
        // The window range includes both of its ends.
        if (!scale.window.contains(held)) return@Canvas
        val x = scale.x(held, size.width)
        drawLine(rule, Offset(x, 0f), Offset(x, size.height), AppTheme.Chart.gridWidth.toPx())
        series.nearest(held)?.let { i ->
            drawCircle(tint, radius, Offset(scale.x(series.t[i], size.width), scale.y(series.v[i], size.height)))
        }
    }
}

/**
 * The reading line above the strip — the time relative to the piece start ("piece" when nothing is
 * held), a where-label ("avg" when nothing is held), then each metric's kind-tinted value and unit.
 * Values are read at the held time, else taken from the averages.
 */
@Composable
fun PieceReadout(
    trace: SessionTraceData,
    metrics: List<ChartKind>,
    averages: Map<ChartKind, Double>,
    scrub: ChartScrub,
    fallback: Double?,
    repStart: Double?,
    whereLabel: (Double) -> String?,
    modifier: Modifier = Modifier,
) {
    val held = scrub.t ?: fallback
    // Tabular figures keep every digit the same width, so the readout does not jitter while
    // scrubbing.
    val lead = AppTheme.Typography.footnote.copy(fontWeight = FontWeight.Bold, fontFeatureSettings = "tnum")
    val small = AppTheme.Typography.caption2
    val faint = AppTheme.Palette.inkFaint
    val tints = metrics.associateWith { it.tint }
    val hair = AppTheme.Palette.separator
    Row(
        modifier
            .fillMaxWidth()
            // Hairline along the bottom edge.
            .drawWithContent {
                // The content is drawn first so the hairline lies over it, inside the bottom edge.
                drawContent()
                val px = AppTheme.Spacing.hairline.toPx()
                drawRect(hair, topLeft = Offset(0f, size.height - px), size = Size(size.width, px))
            }
            .padding(top = AppTheme.Spacing.micro, bottom = AppTheme.Spacing.sm),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
        verticalAlignment = Alignment.Top,
    ) {
        // The time is measured from the rep start and clamped at zero, so held times before the
        // rep show 0:00. With no repStart the time is absolute.
        AppText(held?.let { LiveFormat.hms(max(0.0, it - (repStart ?: 0.0))) } ?: "piece",
            Modifier.alignByBaseline(), lead, maxLines = 1, softWrap = false)
        AppText(held?.let { whereLabel(it) } ?: "avg", Modifier.alignByBaseline(),
            small, faint, maxLines = 1, softWrap = false)
        // The weighted spacer pushes the metrics to the right edge, and its minimum width keeps a
        // gap when space is tight.
        Spacer(Modifier.weight(1f).widthIn(min = AppTheme.Spacing.micro))
        val string = buildAnnotatedString {
            metrics.forEachIndexed { i, kind ->
                if (i > 0) append("  ")
                // The value is read at the held time, else taken from the averages, else shown as
                // 0.
                val value = reading(trace, kind, held) ?: averages[kind] ?: 0.0
                // tints is built from metrics, so getValue always finds the kind.
                withStyle(SpanStyle(color = tints.getValue(kind))) {
                    withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(kind.format(value)) }
                    withStyle(SpanStyle(fontSize = small.fontSize, fontWeight = FontWeight.SemiBold)) { append(" " + kind.unit) }
                }
            }
        }
        // One line, shrinking in steps down to 60% of the lead size to fit.
        BasicText(
            text = string, maxLines = 1, softWrap = false, style = lead,
            autoSize = TextAutoSize.StepBased(lead.fontSize * 0.6f, lead.fontSize, 0.25.sp),
            modifier = Modifier.alignByBaseline().trimLineLeading(lead),
        )
    }
}

// The kind's value at the sample nearest the held time, or null.
private fun reading(trace: SessionTraceData, kind: ChartKind, held: Double?): Double? {
    // A null result lets the caller fall back to the average.
    if (held == null) return null
    val series = trace.series[kind] ?: return null
    return series.nearest(held)?.let { series.v[it] }
}

/** The interval strip with a cursor at the scrubbed (or fallback) time, as a fraction of the span from xLo. */
@Composable
fun StripCursor(segments: List<IntervalBar.Segment>, scrub: ChartScrub, fallback: Double?, xLo: Double, span: Double, modifier: Modifier = Modifier) {
    // The cursor is a fraction of the span from xLo. With xLo 100, span 400 and a time of 300, it
    // sits at 0.5.
    IntervalBarView(segments, modifier, AppTheme.Bar.stripHeight, false,
        marker = (scrub.t ?: fallback)?.let { (it - xLo) / span })
}
