package app.zenmerex.android.ui.history

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import app.zenmerex.android.domain.IntensityBand
import app.zenmerex.android.domain.IntervalBands
import app.zenmerex.android.domain.IntervalBar
import app.zenmerex.android.domain.LiveFormat
import app.zenmerex.android.domain.Split
import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.AppPress
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.SectionBand
import app.zenmerex.android.ui.shared.SegmentPair
import app.zenmerex.android.ui.shared.appListBand
import app.zenmerex.android.ui.shared.appPress
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

// The whole-session shape: the intensity trace (pace or power) above heart
// rate, with a zoom strip over the intervals and one shared time axis.
@Composable
fun SessionShapeView(
    trace: SessionTraceData,
    bands: List<IntervalBands.Band>,
    splits: List<Split>,
    averages: Map<ChartKind, Double>,
    scrub: ChartScrub,
    window: ChartWindow,
    onScrub: () -> Unit = {},
) {
    val present = trace.present
    // Nothing is drawn when no kind is present.
    if (present.isEmpty()) return
    var intensity by rememberSaveable { mutableStateOf(ChartKind.Pace) }
    val lo = trace.lo; val hi = trace.hi
    val full = lo..hi
    // With no zoom, the window is the whole session.
    val win = window.range ?: full
    // The chosen intensity metric falls back to whichever of pace/power is
    // present.
    val shown = if (intensity in present) intensity
        else present.firstOrNull { it == ChartKind.Pace || it == ChartKind.Power } ?: ChartKind.Pace
    // The intensity pane comes first and HR second, each only if present.
    val panes = listOf(shown, ChartKind.HR).filter { it in present }
    // The pace/power switch only appears when both are present.
    val switchable = ChartKind.Pace in present && ChartKind.Power in present
    // These are the tick labels of every pane over the window. Gutters size to the widest of them
    // so all tracks end at the same x.
    val samples = panes.flatMap { trace.series[it]?.domain(win)?.let { d -> ChartTicks.y(d, it).map(it::format) } ?: emptyList() }
    // A window counts as a zoomed piece only when both ends sit within half a second of a band's
    // ends. A window set by pinching or dragging a grip usually matches no band, so it gets no
    // split average.
    val zoomedRep = window.range?.let { z -> bands.firstOrNull { abs(it.start - z.start) < 0.5 && abs(it.end - z.endInclusive) < 0.5 }?.let { it.start..it.end } }

    // Zoom and scrub clear together.
    fun clear() { window.range = null; scrub.t = null }

    SectionBand("The shape", trailing = {
        Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm), verticalAlignment = Alignment.CenterVertically) {
            if (window.range != null) {
                AppText("whole session", color = AppTheme.Palette.ink, maxLines = 1,
                    style = AppTheme.Typography.footnote.copy(fontWeight = FontWeight.SemiBold),
                    modifier = Modifier.appPress(AppPress.Tile) { clear() })
            }
            if (switchable) {
                SegmentPair(ChartKind.Pace, ChartKind.Power, { it.title }, selection = shown,
                    onSelectionChange = { intensity = it }, accessibilityName = "Intensity metric")
            }
        }
    })
    // These are the kinds whose series exist and hold samples, in fixed Pace, Power, SR, HR order.
    val seriesGone = listOf(ChartKind.Pace, ChartKind.Power, ChartKind.SR, ChartKind.HR).filter { trace.series[it]?.isEmpty == false }
    Column(Modifier.appListBand().padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.sm), verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm)) {
        PieceReadout(trace, seriesGone, averages, scrub, null, null, whereLabel = { t -> intervalName(bands, t) })
        // The strip is shown only when there is more than one band.
        if (bands.size > 1) {
            // Interval strip: tapping fits a piece, the grips resize the
            // window; rest gaps are hatched.
            val segs = stripSegments(bands, lo, hi)
            // Span is at least 1 s, so a session with no length never divides by zero. The same
            // applies to sessionDur below.
            val span = max(hi - lo, 1.0)
            Row(Modifier.fillMaxWidth().clearAndSetSemantics { }, verticalAlignment = Alignment.Top) {
                Box(Modifier.weight(1f)) {
                    // The gutter sizer beside it keeps the strip as wide as
                    // the panes' tracks.
                    StripCursor(segs, scrub, null, lo, span)
                    StripHandles(lo, hi, window) { t -> fit(bands, window, scrub, t) }
                }
                GutterSizer(samples)
            }
        }
        // The first pane is taller. Only the last pane carries the time axis.
        panes.forEachIndexed { i, kind ->
            val series = trace.series[kind] ?: return@forEachIndexed
            val scale = TraceScale(win, domain(kind, series, bands, win), kind)
            // The scrub is skipped at zero width. Otherwise x maps to time across the window and
            // is clamped inside it.
            Pane(kind, series, bands, scale, zoomedRep, averages[kind] ?: 0.0, zoomedRep?.let { splitAverage(kind, series, splits, bands, it) },
                scrub, samples, lead = i == 0, showsXAxis = i == panes.size - 1, onScrub = { x, width ->
                    if (width > 0f) { val t = win.start + (x / width) * (win.endInclusive - win.start); scrub.t = min(max(t, win.start), win.endInclusive); onScrub() }
                },
                onPinch = { magnification, anchor, start -> pinch(magnification, anchor, start, lo, hi, window) },
                window = win)
        }
    }
}

// Tapping a piece fits the window to it; tapping a gap, or the piece that is
// already fitted, clears the zoom and the scrub.
private fun fit(bands: List<IntervalBands.Band>, window: ChartWindow, scrub: ChartScrub, t: Double) {
    // Both ends are inclusive, so a time on a shared boundary picks the earlier band.
    val band = bands.firstOrNull { t >= it.start && t <= it.end }
    if (band == null) { window.range = null; scrub.t = null; return }
    val m = band.start..band.end
    // Ranges compare by their ends, so tapping the piece that is already fitted toggles the zoom
    // off.
    if (window.range == m) { window.range = null; scrub.t = null; return }
    window.range = m; scrub.t = (band.start + band.end) / 2
}

// Pinch keeps the anchored time in place while the span scales around it;
// a non-positive magnification is ignored. A window covering the whole
// session collapses back to none.
private fun pinch(magnification: Double, anchor: Double, start: ClosedFloatingPointRange<Double>, lo: Double, hi: Double, window: ChartWindow) {
    if (magnification <= 0) return
    val span0 = start.endInclusive - start.start
    // The span is clamped between minZoomSeconds and the whole session. Example: a 0..600 window
    // with magnification 2 gives a 300 s span.
    val span = min(hi - lo, max(AppTheme.Chart.minZoomSeconds, span0 / magnification))
    // This is the time under the fingers' midpoint. With anchor 0.5 on 0..600 it is 300, so the
    // new window is 150..450.
    val at = start.start + anchor * span0
    var a = at - anchor * span; var b = a + span
    // The window slides back inside lo..hi without changing its span. The span never exceeds hi -
    // lo, so it always fits.
    if (a < lo) { a = lo; b = a + span }; if (b > hi) { b = hi; a = max(lo, b - span) }
    window.range = if (a <= lo && b >= hi) null else a..b
}

// Names the interval under t: its split number, "rest" between splits, or
// nothing outside them.
private fun intervalName(bands: List<IntervalBands.Band>, t: Double): String? {
    if (bands.isEmpty()) return null
    val i = bands.indexOfFirst { t >= it.start && t <= it.end }
    if (i >= 0) return "split ${i + 1}"
    // "rest" is given only strictly between the first band's start and the last band's end,
    // outside every band.
    return if (t > bands.first().start && t < bands.last().end) "rest" else null
}

// Strip segments for the whole session: each band at its intensity, gaps
// before, between and after the bands hatched.
private fun stripSegments(bands: List<IntervalBands.Band>, lo: Double, hi: Double): List<IntervalBar.Segment> {
    var cursor = lo
    val out = ArrayList<IntervalBar.Segment>()
    for (band in bands) {
        if (band.start > cursor) out.add(IntervalBar.Segment(IntensityBand.Hatched, band.start - cursor))
        // Each band gets at least 0.1 s of width, so a zero-length band still shows a sliver.
        out.add(IntervalBar.Segment(band.intensity, max(band.end - band.start, 0.1)))
        // Gaps are found by walking the bands in list order, so a band starting before the
        // previous band's end adds no hatched gap.
        cursor = band.end
    }
    if (hi > cursor) out.add(IntervalBar.Segment(IntensityBand.Hatched, hi - cursor))
    return out
}

// One pane per painted trace: header, the trace with its own Y gutter, and
// the time axis under the last pane.
@Composable
private fun Pane(kind: ChartKind, series: TraceSeries, bands: List<IntervalBands.Band>, scale: TraceScale, rep: ClosedFloatingPointRange<Double>?, average: Double, splitAverage: Double?, scrub: ChartScrub, samples: List<String>, lead: Boolean, showsXAxis: Boolean, onScrub: (Float, Float) -> Unit, onPinch: (Double, Double, ClosedFloatingPointRange<Double>) -> Unit, window: ClosedFloatingPointRange<Double>) {
    Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs)) {
        PaneHeader(kind, series, average, splitAverage)
        Row(Modifier.fillMaxWidth().height(if (lead) AppTheme.Chart.sessionLeadPane else AppTheme.Chart.sessionPane), verticalAlignment = Alignment.Top) {
            // Gestures cover the track only, not the gutter.
            Box(Modifier.weight(1f).fillMaxHeight().paneGestures(window, onScrub, onPinch)) {
                SessionTracePane(series, bands, scale, rep, average, splitAverage, Modifier.fillMaxSize())
                SessionTraceScrub(series, scale, scrub, null, Modifier.fillMaxSize())
            }
            YGutter(kind, scale, samples)
        }
        // One time axis, under the last pane.
        if (showsXAxis) XAxisRow(window, samples)
    }
}

@Composable
private fun PaneHeader(kind: ChartKind, series: TraceSeries, average: Double, splitAverage: Double?) {
    val tint = kind.tint
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.microPlus), verticalAlignment = Alignment.Top) {
        // The icon's bottom edge lines up with the text baselines.
        AppIcon(kind.icon, null, tint = tint, font = AppTheme.Typography.subheadline,
            filled = kind == ChartKind.HR,
            modifier = Modifier.alignBy { it.measuredHeight })
        AppText(kind.title, style = AppTheme.Typography.headline, modifier = Modifier.alignByBaseline())
        Spacer(Modifier.weight(1f))
        // The split average takes precedence. Averages are hidden for an empty series, but the
        // unit always shows.
        if (!series.isEmpty) AppText(splitAverage?.let { "split avg ${kind.format(it)}" } ?: "avg ${kind.format(average)}", color = tint, maxLines = 1, style = AppTheme.Typography.caption2.copy(fontWeight = FontWeight.SemiBold), modifier = Modifier.alignByBaseline())
        AppText(kind.unit, maxLines = 1, style = AppTheme.Typography.caption2, color = AppTheme.Palette.textSecondary, modifier = Modifier.alignByBaseline())
    }
}

// Pace/power: the domain spans the per-band medians inside the window,
// padded, so surges don't stretch it; other kinds (or too few samples) use
// the series' own domain.
private fun domain(kind: ChartKind, series: TraceSeries, bands: List<IntervalBands.Band>, win: ClosedFloatingPointRange<Double>): List<Double> {
    if (kind != ChartKind.Pace && kind != ChartKind.Power) return series.domain(win)
    val centers = bands.mapNotNull { b ->
        if (b.end <= win.start || b.start >= win.endInclusive) return@mapNotNull null
        val (c0, c1) = max(b.start, win.start) to min(b.end, win.endInclusive)
        val vs = series.t.indices.filter { series.t[it] in c0..c1 }.map { series.v[it] }.sorted()
        // A band needs at least 3 samples inside the window to give a median. An even count takes
        // the upper middle value.
        if (vs.size < 3) null else vs[vs.size / 2]
    }
    val a = centers.minOrNull() ?: return series.domain(win)
    val b = centers.maxOrNull() ?: return series.domain(win)
    // The floor keeps the domain from collapsing to zero height when only one band centre is
    // found.
    val pad = max((b - a) * AppTheme.Chart.sessionDomainPad, if (kind == ChartKind.Pace) AppTheme.Chart.paceDomainFloor else AppTheme.Chart.powerDomainFloor)
    // For kinds that invert Y, the domain is returned in reverse order.
    return if (kind.invertsY) listOf(b + pad, a - pad) else listOf(a - pad, b + pad)
}

// On a zoomed piece, prefer the matching split row's average; otherwise the
// series mean over the piece. Pieces of one length are matched in order, so
// the second of two equal pieces takes the second split of that length.
private fun splitAverage(kind: ChartKind, series: TraceSeries, splits: List<Split>, bands: List<IntervalBands.Band>, rep: ClosedFloatingPointRange<Double>): Double {
    fun ofRepLength(seconds: Double) = abs(seconds - (rep.endInclusive - rep.start)) < 0.5
    val place = bands.filter { ofRepLength(it.end - it.start) }.indexOfFirst { it.start == rep.start }
    return splits.filter { ofRepLength(it.durationSeconds) }.getOrNull(place)?.let {
        when (kind) {
            ChartKind.Pace -> it.paceSecondsPer500m.takeIf { p -> p > 0 }
            ChartKind.Power -> it.watts.takeIf { w -> w > 0 }?.toDouble()
            ChartKind.SR -> it.strokeRate.takeIf { r -> r > 0 }?.toDouble()
            ChartKind.HR -> it.avgHR.takeIf { h -> h > 0 }?.toDouble()
        }
    } ?: series.mean(rep)
}

// One finger scrubs once it travels past the slop (a plain tap scrubs where
// it landed); two fingers pinch the window around their midpoint. The handler
// keeps running while the pinch changes the window, and reads the latest
// window and callbacks; a pinch scales the window it began on.
@Composable
private fun Modifier.paneGestures(
    window: ClosedFloatingPointRange<Double>,
    onScrub: (Float, Float) -> Unit,
    onPinch: (Double, Double, ClosedFloatingPointRange<Double>) -> Unit,
): Modifier {
    val latestWindow by rememberUpdatedState(window)
    val latestOnScrub by rememberUpdatedState(onScrub)
    val latestOnPinch by rememberUpdatedState(onPinch)
    return pointerInput(Unit) {
        val slop = AppTheme.Chart.scrubSlop.toPx()
        awaitEachGesture {
            // requireUnconsumed = false lets the gesture start even if another handler already
            // consumed the down.
            val down = awaitFirstDown(requireUnconsumed = false)
            var scrubbing = false
            var pinching = false
            var spread0 = 0f
            var anchor = 0.0
            var pinchWindow = latestWindow
            while (true) {
                val event = awaitPointerEvent()
                val pressed = event.changes.filter { it.pressed }
                if (pressed.isEmpty()) break
                if (pressed.size >= 2) {
                    // Only the horizontal distance between the first two pressed pointers counts
                    // toward the pinch.
                    val spread = abs(pressed[1].position.x - pressed[0].position.x)
                    if (!pinching) {
                        pinching = true
                        spread0 = spread
                        pinchWindow = latestWindow
                        val mid = (pressed[0].position.x + pressed[1].position.x) / 2f
                        anchor = if (size.width > 0) (mid / size.width).coerceIn(0f, 1f).toDouble() else 0.0
                    } else if (spread0 > 0f) {
                        latestOnPinch((spread / spread0).toDouble(), anchor, pinchWindow)
                    }
                    pressed.forEach { it.consume() }
                } else if (!pinching) {
                    val change = pressed[0]
                    // Slop is measured only along x, from the first down position.
                    if (!scrubbing && abs(change.position.x - down.position.x) > slop) scrubbing = true
                    if (scrubbing) {
                        change.consume()
                        latestOnScrub(change.position.x, size.width.toFloat())
                    }
                }
            }
            // A plain tap scrubs where it landed. A gesture that pinched or scrubbed does not scrub
            // again on release.
            if (!pinching && !scrubbing) latestOnScrub(down.position.x, size.width.toFloat())
        }
    }
}

// Y gutter: tick labels pinned to their values on the pane's scale.
@Composable
private fun YGutter(kind: ChartKind, scale: TraceScale, samples: List<String>) {
    val ticks = ChartTicks.y(scale.domain, kind)
    Box(Modifier.fillMaxHeight()) {
        GutterSizer(samples)
        Layout(
            content = { ticks.forEach { AppText(kind.format(it), maxLines = 1, style = AppTheme.Typography.caption2, color = AppTheme.Palette.textPrimary, modifier = Modifier.padding(start = AppTheme.Spacing.micro)) } },
            modifier = Modifier.matchParentSize(),
        ) { measurables, constraints ->
            val placeables = measurables.map { it.measure(Constraints()) }
            layout(constraints.maxWidth, constraints.maxHeight) {
                // Each label is centred vertically on its tick's y.
                placeables.forEachIndexed { i, p -> p.place(0, (scale.y(ticks[i], constraints.maxHeight.toFloat()) - p.height / 2f).roundToInt()) }
            }
        }
    }
}

// The shared time axis, laid in the track column; labels near either edge
// are pulled inward so they don't spill past the track.
@Composable
private fun XAxisRow(window: ClosedFloatingPointRange<Double>, samples: List<String>) {
    // Only the x mapping of this scale is used.
    val scale = TraceScale(window, listOf(0.0, 1.0))
    val ticks = ChartTicks.x(window, null)
    val inset = with(LocalDensity.current) { AppTheme.Spacing.md.roundToPx() }
    Row(Modifier.fillMaxWidth().clearAndSetSemantics { }, verticalAlignment = Alignment.Top) {
        Layout(
            content = { ticks.forEach { AppText(LiveFormat.hms(it), maxLines = 1, style = AppTheme.Typography.caption2, color = AppTheme.Palette.textPrimary) } },
            modifier = Modifier.weight(1f),
        ) { measurables, constraints ->
            val placeables = measurables.map { it.measure(Constraints()) }
            // The row is as tall as the tallest label, or 0 when there are no ticks.
            layout(constraints.maxWidth, placeables.maxOfOrNull { it.height } ?: 0) {
                placeables.forEachIndexed { i, p ->
                    val px = scale.x(ticks[i], constraints.maxWidth.toFloat()).roundToInt()
                    p.place(when {
                        px < inset -> px // Left edge: the label starts at the tick.
                        px > constraints.maxWidth - inset -> px - p.width // Right edge: the label ends at the tick.
                        else -> px - p.width / 2
                    }, 0)
                }
            }
        }
        // This sizer makes the axis track exactly as wide as the panes' tracks.
        GutterSizer(samples)
    }
}

// Reserves the gutter width of the widest sample label across all panes, so
// every track ends at the same x.
@Composable
private fun GutterSizer(samples: List<String>) {
    val policy = remember {
        object : MeasurePolicy {
            override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
                val placeables = measurables.map { it.measure(Constraints()) }
                // Height 0 means only width is reserved. The sample text is transparent and never
                // seen.
                return layout(placeables.maxOfOrNull { it.width } ?: 0, 0) { }
            }
        }
    }
    Layout(
        content = { samples.forEach { AppText(it, maxLines = 1, style = AppTheme.Typography.caption2, color = Color.Transparent, modifier = Modifier.padding(start = AppTheme.Spacing.micro)) } },
        measurePolicy = policy,
    )
}

// Zoom strip: a mask outside the window and grip pills on its edges; tapping
// the strip fits the piece under the tap.
@Composable
private fun StripHandles(lo: Double, hi: Double, window: ChartWindow, onTap: (Double) -> Unit) {
    val mask = AppTheme.Palette.ground.copy(alpha = AppTheme.Chart.zoomMask)
    val gripInk = AppTheme.Palette.ink
    val ring = AppTheme.Palette.ground
    val sessionDur = max(hi - lo, 1.0)
    val gripSize = AppTheme.ControlHeight.tap
    val stripHeight = AppTheme.Bar.stripHeight
    // The strip's measured width, written at layout and read by the grip drags.
    val stripW = remember { FloatArray(1) }
    // A window covering the whole session collapses back to none.
    fun set(a: Double, b: Double) { window.range = if (a <= lo && b >= hi) null else a..b }
    Layout(
        content = {
            Canvas(Modifier.pointerInput(lo, hi) {
                // The tap position is clamped to the strip, then mapped to session time.
                detectTapGestures(onTap = { offset -> onTap((offset.x / size.width).coerceIn(0f, 1f) * sessionDur + lo) })
            }) {
                val w = window.range ?: (lo..hi)
                val x0 = ((w.start - lo) / sessionDur * size.width).toFloat()
                val x1 = ((w.endInclusive - lo) / sessionDur * size.width).toFloat()
                // The mask is drawn only outside the window.
                if (x0 > 0f) drawRect(mask, topLeft = Offset.Zero, size = Size(x0, size.height))
                if (x1 < size.width) drawRect(mask, topLeft = Offset(x1, 0f), size = Size(size.width - x1, size.height))
            }
            listOf(true, false).forEach { leading ->
                Box(Modifier.size(gripSize).pointerInput(leading, lo, hi) {
                    detectDragGestures { change, _ ->
                        change.consume()
                        // The grip box is centred on its edge; map the finger
                        // into the measured strip's coordinates.
                        val stripRaw = size.width.toFloat()
                        val w = window.range ?: (lo..hi); val frac = ((if (leading) w.start else w.endInclusive) - lo) / sessionDur
                        // Before the first layout the width is 0, and drags are ignored rather
                        // than divided by it.
                        val fitted = stripW[0]; if (fitted <= 0f) return@detectDragGestures
                        // The finger's offset from the grip centre is added to the edge's pixel
                        // position, then turned back into time. Example: a 1000 px strip, the edge
                        // at 0.25 and the finger 10 px right of centre gives (250 + 10) / 1000 =
                        // 0.26 of the session after lo.
                        val f = ((fitted * frac + (change.position.x - stripRaw / 2f)) / fitted).coerceIn(0.0, 1.0) * sessionDur + lo
                        // The dragged edge stays inside lo..hi and at least minZoomSeconds from
                        // the other edge, which stays fixed.
                        if (leading) set(max(lo, min(f, w.endInclusive - AppTheme.Chart.minZoomSeconds)), w.endInclusive)
                        else set(w.start, min(hi, max(f, w.start + AppTheme.Chart.minZoomSeconds)))
                    }
                }, contentAlignment = Alignment.Center) {
                    Box(Modifier
                        .size(AppTheme.Chart.stripHandleWidth, AppTheme.Chart.stripHandleHeight)
                        .background(gripInk, RoundedCornerShape(50))
                        .border(AppTheme.Chart.zoomWindowBorder, ring, RoundedCornerShape(50)))
                }
            }
        },
        modifier = Modifier.fillMaxWidth().height(stripHeight).clearAndSetSemantics { },
    ) { measurables, constraints ->
        val w = constraints.maxWidth
        val h = stripHeight.roundToPx()
        stripW[0] = w.toFloat()
        // The first measurable is the Canvas, sized to fill the strip.
        val bar = measurables[0].measure(Constraints.fixed(w, h))
        val gp = gripSize.roundToPx()
        // Grips are measured in leading, trailing order, matching xs.
        val grips = measurables.drop(1).map { it.measure(Constraints.fixed(gp, gp)) }
        val range = window.range ?: (lo..hi)
        val xs = listOf(((range.start - lo) / sessionDur) * w, ((range.endInclusive - lo) / sessionDur) * w).map { it.roundToInt() }
        layout(w, h) {
            bar.place(0, 0)
            // Each grip is centred on its edge, horizontally and vertically.
            grips.forEachIndexed { i, p -> p.place(xs[i] - gp / 2, (h - gp) / 2) }
        }
    }
}
