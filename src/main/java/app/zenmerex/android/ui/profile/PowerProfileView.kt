/*
 * Draws a rower's best power for each duration with Jetpack Compose. The screen shows a log-scaled
 * curve, a readout, a legend, a 5 km suggestion, a list of bests, a strengths screen and a "new
 * bests" section for a session summary. All data arrives as PowerProfile, PowerProfileState or
 * SessionBests values from the caller, and every change to erg, window, unit or benchmark is
 * handed back through callbacks. The one piece of state the main screen shares is the selected
 * duration, `reading`, which PowerProfileView holds. Readout, PowerCurveView and each BestRow read
 * it, and dragging the curve or tapping a row writes it back through onReading. Every chart places
 * durations with the same log mapping, xOf, while each computes its own vertical scale.
 */
package app.zenmerex.android.ui.profile

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.IntensityBand
import app.zenmerex.android.domain.MetricDisplay
import app.zenmerex.android.domain.PaceMath
import app.zenmerex.android.domain.PowerProfileFormat
import app.zenmerex.android.domain.PowerProfileWindow
import app.zenmerex.android.domain.Rounding
import app.zenmerex.android.sync.PowerProfile
import app.zenmerex.android.sync.SessionBests
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppMenuChip
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.ButtonSize
import app.zenmerex.android.ui.shared.EmptyStateView
import app.zenmerex.android.ui.shared.HairlineDivider
import app.zenmerex.android.ui.shared.NavigationChevron
import app.zenmerex.android.ui.shared.PBBadge
import app.zenmerex.android.ui.shared.SectionBand
import app.zenmerex.android.ui.shared.SegmentPair
import app.zenmerex.android.ui.shared.Spinner
import app.zenmerex.android.ui.shared.appCard
import app.zenmerex.android.ui.shared.appGround
import app.zenmerex.android.ui.shared.appListBand
import app.zenmerex.android.ui.shared.drawHatchPattern
import app.zenmerex.android.ui.shared.token
import com.composables.icons.lucide.ChartSpline
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.WifiOff
import java.time.ZoneId
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min

// Shared x-axis bounds (log duration)
private const val T_MIN = 5.0
/**
 * xOf does not clamp, so a duration below T_MIN or above T_MAX lands outside [0, w]. As an
 * example, t = 60 on w = 1000 gives (ln 60 − ln 5) / (ln 3600 − ln 5) ≈ 2.485 / 6.579 ≈ 0.378, so
 * x ≈ 378.
 */
private const val T_MAX = 3600.0

// Maps t onto [0, w] on a log scale between T_MIN and T_MAX
private fun xOf(t: Double, w: Float): Float =
    (ln(t) - ln(T_MIN)).div(ln(T_MAX) - ln(T_MIN)).toFloat() * w

// Band fill for the given power, or the primary text colour when no band applies
@Composable
private fun bandColour(watts: Double, benchmark: Int?): Color {
    val band: IntensityBand? = PowerProfileFormat.band(watts, benchmark)
    return band?.let { AppTheme.Palette.bandFill(it.token()) } ?: AppTheme.Palette.textPrimary
}

/**
 * The value is read again on every access rather than cached, so dates are formatted in whatever
 * default zone the device has at that moment. The zone's id is passed on as a string to
 * PowerProfileFormat.date.
 */
private val readerZone: String
    get() = ZoneId.systemDefault().id

/**
 * Plots the measured points as band-coloured segments with a dot at each point, and can add a
 * dashed model curve, a rule at the selected reading and a row of duration labels. The vertical
 * range spans every measured and model wattage, widened on each side by 8 % of the spread but
 * never by less than 10 W; with no data it falls back to 100–400 W. When interactive, the canvas
 * carries scrubGesture, built from the pixel width, onReading and the points.
 */
@Composable
fun PowerCurveView(
    profile: PowerProfile,
    benchmark: Int?,
    reading: Int?,
    onReading: (Int?) -> Unit,
    modifier: Modifier = Modifier,
    showsModel: Boolean = true,
    showsAxis: Boolean = true,
    height: Dp = 220.dp,
    interactive: Boolean = true,
) {
    val points = profile.points
    val curve = profile.model?.curve.orEmpty()
    val allWatts = points.map { it.watts } + curve.map { it.watts }
    val loW = allWatts.minOrNull()
    val hiW = allWatts.maxOrNull()
    val (lo, hi) = if (loW != null && hiW != null) {
        // Example: wattages 200–300 give pad = max(10, 8) = 10, so the range is 190–310. Wattages
        // 200–500 give pad = 24, so the range is 176–524. With a single point the 10 W floor keeps
        // hi − lo at 20, so yOf never divides by zero.
        val pad = max(10.0, (hiW - loW) * 0.08)
        (loW - pad) to (hiW + pad)
    } else 100.0 to 400.0
    val grid = AppTheme.Palette.hairlineWash
    val faint = AppTheme.Palette.inkFaint.copy(alpha = AppTheme.Palette.inkFaint.alpha * 0.35f)
    val modelInk = AppTheme.Palette.inkMuted
    val ink = AppTheme.Palette.textPrimary
    // Each segment gets one colour, taken from the band of the average of its two end points. So n
    // points yield n − 1 colours, which the draw loop reads at index i − 1. For example, points at
    // 250 W and 270 W colour their segment by the band for 260 W.
    val segments = (1 until points.size).map { i ->
        bandColour((points[i - 1].watts + points[i].watts) / 2, benchmark)
    }
    val density = LocalDensity.current

    Column(
        modifier = modifier.semantics { contentDescription = "Best power for each duration" },
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
        horizontalAlignment = Alignment.Start,
    ) {
        BoxWithConstraints(modifier = Modifier.fillMaxWidth().height(height)) {
            // This is the width in pixels used by every xOf call and by the gesture. The canvas
            // fills the full width, so this value matches the canvas's own size.width.
            val w = with(density) { maxWidth.toPx() }
            val hPx = with(density) { maxHeight.toPx() }
            // Maps watts to pixels with lo at the bottom and hi at the top, then clamps the result
            // to the canvas height. Example: with lo 190, hi 310 and hPx 220, a value of 250 gives
            // f = 0.5 and y = 110.
            fun yOf(watts: Double): Float {
                val f = (watts - lo) / (hi - lo)
                return (hPx * (1 - f)).toFloat().coerceIn(0f, hPx)
            }

            // clearAndSetSemantics removes the canvas's own semantics, so the Column's content
            // description speaks for the whole chart.
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(maxHeight)
                    .clearAndSetSemantics { }
                    .then(
                        if (interactive) Modifier.scrubGesture(w, onReading, points) else Modifier
                    ),
            ) {
                // The baseline sits one pixel above the bottom edge so that the whole 1 px line
                // stays inside the canvas.
                val baseline = size.height - 1f
                drawLine(
                    grid,
                    start = Offset(0f, baseline),
                    end = Offset(size.width, baseline),
                    strokeWidth = 1f,
                )

                // Segments are drawn in this first pass and the dots in the next one, so every dot
                // sits on top of the lines. Each segment joins a point to the one before it in
                // list order.
                for (i in points.indices) {
                    val p = points[i]
                    val x = xOf(p.seconds.toDouble(), w)
                    val y = yOf(p.watts)
                    if (i > 0) {
                        val prev = points[i - 1]
                        drawLine(
                            segments[i - 1],
                            start = Offset(xOf(prev.seconds.toDouble(), w), yOf(prev.watts)),
                            end = Offset(x, y),
                            strokeWidth = 2.dp.toPx(),
                            cap = StrokeCap.Round,
                        )
                    }
                }
                for (i in points.indices) {
                    val p = points[i]
                    val x = xOf(p.seconds.toDouble(), w)
                    val y = yOf(p.watts)
                    drawCircle(ink, radius = 3.dp.toPx(), center = Offset(x, y))
                }

                // Model curve: dashed overlay, only shown when a fit exists.
                if (showsModel && curve.isNotEmpty()) {
                    val dash = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx()))
                    // Each pair of neighbouring model points is drawn as its own line, and each
                    // line starts its own 6 dp on, 4 dp off dash pattern.
                    for (i in 1 until curve.size) {
                        val a = curve[i - 1]
                        val b = curve[i]
                        drawLine(
                            modelInk,
                            start = Offset(xOf(a.seconds.toDouble(), w), yOf(a.watts)),
                            end = Offset(xOf(b.seconds.toDouble(), w), yOf(b.watts)),
                            strokeWidth = 1.dp.toPx(),
                            pathEffect = dash,
                        )
                    }
                }

                // The rule is drawn only when the reading matches the seconds of a measured point
                // exactly. A reading that no longer matches any point draws nothing.
                if (reading != null && points.any { it.seconds == reading }) {
                    val rx = xOf(reading.toDouble(), w)
                    drawLine(ink.copy(alpha = 0.3f), Offset(rx, 0f), Offset(rx, size.height), strokeWidth = 1f)
                }
            }
        }

        if (showsAxis) {
            BoxWithConstraints(modifier = Modifier.fillMaxWidth().height(14.dp).clearAndSetSemantics { }) {
                val w = with(density) { maxWidth.toPx() }
                for ((t, label) in listOf(10.0 to "10 s", 60.0 to "1 min", 300.0 to "5 min", 1200.0 to "20 min", 3600.0 to "1 h")) {
                    // Each label has its own remembered width, kept by its place in the loop. On
                    // the first frame that width is 0, so the label's left edge starts at its
                    // centre; once onWidth reports the real width, recomposition shifts the label
                    // left by half of it.
                    var labelWidth by remember { mutableStateOf(0) }
                    // The last label hugs the right edge; the others centre on their tick, kept inside the row.
                    val centre = when (t) {
                        3600.0 -> w - with(density) { 8.dp.toPx() }
                        else -> {
                            // The other labels are centred on their tick but kept between 16 dp
                            // from the left and 24 dp from the right edge. Example at density 1
                            // with w = 300: the 10 s tick gives xOf ≈ 0.105 × 300 ≈ 32, which
                            // already lies inside [16, 276] and stays as it is.
                            xOf(t, w).coerceIn(with(density) { 16.dp.toPx() }, w - with(density) { 24.dp.toPx() })
                        }
                    }
                    AppText(
                        text = label,
                        style = AppTheme.Typography.caption2,
                        color = AppTheme.Palette.inkFaint,
                        maxLines = 1,
                        softWrap = false,
                        modifier = Modifier
                            .offset(x = with(density) { (centre - labelWidth / 2f).toDp() })
                            .then(Modifier.onWidth { labelWidth = it }),
                    )
                }
            }
        }

    }
}

/**
 * A second drawing routine for the curve. It draws grid lines at fixed durations, hatching after
 * the last point, the model as one dashed path, 3 dp measured segments and a rule with a dot at
 * the reading. The caller supplies the range, the colours and one colour per segment. Y values go
 * through the top-level yOf, which does not clamp.
 */
@Composable
private fun BoxWithConstraintsScope.powerCurveContent(
    density: Density,
    interactive: Boolean,
    points: List<PowerProfile.Point>,
    onReading: (Int?) -> Unit,
    lo: Double,
    hi: Double,
    grid: Color,
    hatch: Color,
    showsModel: Boolean,
    curve: List<PowerProfile.Point>,
    modelInk: Color,
    segmentColours: List<Color>,
    reading: Int?,
    ink: Color,
) {
    // This pixel width is used only for hit testing, while drawing uses size.width. The two agree
    // because the canvas fills its constraints.
    val wPx = with(density) { maxWidth.toPx() }
    Canvas(
        modifier = Modifier
            .fillMaxSize()
            .then(
                if (!interactive) Modifier
                else {
                    // Keying pointerInput on points restarts the gesture handler whenever a new
                    // list arrives, so scrub always searches the current points.
                    Modifier.pointerInput(points) {
                        // Picks the measured point closest to the touch position.
                        fun scrub(offset: Offset) {
                            // The nearest point is chosen by horizontal distance alone. An empty
                            // list yields null, and onReading(null) clears the selection.
                            val nearest = points.minByOrNull { abs(xOf(it.seconds.toDouble(), wPx) - offset.x) }
                            onReading(nearest?.seconds)
                        }
                        // onDragStart fires with the start position once the pointer has moved
                        // past touch slop, and each later move scrubs again. A plain tap with no
                        // drag selects nothing.
                        detectDragGestures(onDragStart = { scrub(it) }) { change, _ -> scrub(change.position) }
                    }
                }
            ),
    ) {
        val w = size.width
        val h = size.height

        // Vertical grid lines at 10 s / 1 min / 5 min / 20 min / 60 min.
        for (t in listOf(10.0, 60.0, 300.0, 20.0 * 60.0, 60.0 * 60.0)) {
            drawLine(
                color = grid,
                start = Offset(xOf(t, w), 0f),
                end = Offset(xOf(t, w), h),
                strokeWidth = 1.dp.toPx(),
            )
        }

        // Past the last measured point (when it is under one hour) the chart is hatched.
        points.lastOrNull()?.seconds?.toDouble()?.let { last ->
            if (last < 60.0 * 60.0) {
                // The hatch runs from the last point's x to the right edge. The clipRect keeps the
                // stripes inside that strip.
                val x0 = xOf(last, w)
                clipRect(left = x0, top = 0f, right = w, bottom = h) {
                    drawHatchPattern(color = hatch, stripe = 1.dp.toPx())
                }
            }
        }

        // The predicted curve from the model, dashed.
        if (showsModel && curve.size > 1) {
            // The model is built as a single path, so the dash pattern runs on without a break
            // across the whole curve instead of restarting at each sample.
            val path = Path()
            curve.forEachIndexed { i, p ->
                val x = xOf(p.seconds.toDouble(), w)
                val y = yOf(h, lo, hi, p.watts)
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            drawPath(
                path = path,
                color = modelInk,
                style = Stroke(
                    width = 1.5f.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(
                        floatArrayOf(4.dp.toPx(), 4.dp.toPx()),
                    ),
                ),
            )
        }

        // The measured curve, each segment between two points in its own colour.
        for (i in 1 until points.size) {
            // segmentColours needs at least points.size − 1 entries, one for each segment.
            val segColor = segmentColours[i - 1]
            drawLine(
                color = segColor,
                start = Offset(xOf(points[i - 1].seconds.toDouble(), w), yOf(h, lo, hi, points[i - 1].watts)),
                end = Offset(xOf(points[i].seconds.toDouble(), w), yOf(h, lo, hi, points[i].watts)),
                strokeWidth = 3.dp.toPx(),
                cap = StrokeCap.Round,
            )
        }

        // The reading under your finger — a vertical rule and a dot.
        val pin = reading?.let { t -> points.firstOrNull { it.seconds == t } }
        // The pin is found by an exact match on seconds. A reading that matches no point draws
        // neither the rule nor the dot.
        pin?.let { p ->
            val x = xOf(p.seconds.toDouble(), w)
            val y = yOf(h, lo, hi, p.watts)
            drawLine(color = ink, start = Offset(x, 0f), end = Offset(x, h), strokeWidth = 1.dp.toPx())
            drawCircle(color = ink, radius = 5.dp.toPx(), center = Offset(x, y))
        }
    }
}

/**
 * Maps v onto the height with no clamping, so values outside lo..hi fall off the canvas, and
 * callers must pass hi > lo. Example: h = 200, lo = 100, hi = 300 and v = 250 give 200 − 200 ×
 * 0.75 = 50. PowerCurveView has its own one-argument yOf of the same name.
 */
private fun yOf(h: Float, lo: Double, hi: Double, v: Double): Float =
    h - h * ((v - lo) / (hi - lo)).toFloat()

// Reports the measured width in pixels whenever the size changes.
private fun Modifier.onWidth(onWidth: (Int) -> Unit): Modifier =
    onSizeChanged { size ->
        onWidth(size.width)
    }

// Tappable card with a small power curve preview, a title and subtitle, and a chevron.
@Composable
fun PowerProfileCard(
    profile: PowerProfile?,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier.appListBand()
            .clickable(onClick = onOpen)
            .padding(
                horizontal = AppTheme.Spacing.md,
                vertical = AppTheme.Spacing.sm
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm)
    ) {
        // The preview curve needs at least two points to draw.
        if (profile != null && profile.points.size > 1) {
            // Arguments in order: benchmark from profile.benchmarkSeconds, no reading, a no-op
            // onReading, a width of 120 dp, no model, no axis, a height of 44 dp and no gestures.
            // The result is a static thumbnail.
            PowerCurveView(
                profile,
                profile.benchmarkSeconds,
                null,
                {},
                Modifier.width(120.dp),
                false,
                false,
                44.dp,
                false
            )
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline)
        ) {
            AppText(
                "Power profile",
                style = AppTheme.Typography.headline,
                color = AppTheme.Palette.textPrimary
            )
            AppText(
                cardSubtitle(profile),
                style = AppTheme.Typography.caption,
                color = AppTheme.Palette.textSecondary
            )
        }
        NavigationChevron(tint = AppTheme.Palette.inkFaint)
    }
}

/**
 * A null profile or one with no points gets the generic line. Otherwise the line spans the
 * durations of the first and last points in list order.
 */
fun cardSubtitle(profile: PowerProfile?): String {
    val first = profile?.points?.firstOrNull() ?: return "Your best power for every duration"
    val last = profile.points.last()
    return "Your bests, ${PowerProfileFormat.duration(first.seconds)} " +
        "to ${PowerProfileFormat.duration(last.seconds)}"
}

// Lays out the power profile screen for its loading, failed and loaded states.
@Composable
fun PowerProfileView(
    state: PowerProfileState,
    erg: ErgType,
    window: PowerProfileWindow,
    display: MetricDisplay,
    benchmark: Int?,
    modifier: Modifier = Modifier,
    onErgChange: (ErgType) -> Unit = {},
    onWindowChange: (PowerProfileWindow) -> Unit = {},
    onDisplayChange: (MetricDisplay) -> Unit = {},
    onUseBenchmark: (Int) -> Unit = {},
    onRetry: () -> Unit = {},
    onOpenStrengths: () -> Unit = {},
) {
    // The selection is remembered with the state as its key, so each new state, for example a
    // reload or a change of window, resets the reading to null.
    val reading = remember(state) { mutableStateOf<Int?>(null) }
    // The profile is non-null only in the Loaded state. Controls uses it to decide whether to show
    // the start date.
    val profile = (state as? PowerProfileState.Loaded)?.profile

    Column(
        modifier = modifier.fillMaxSize().appGround().verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        Controls(
            erg = erg,
            window = window,
            display = display,
            shown = profile,
            onErgChange = onErgChange,
            onWindowChange = onWindowChange,
            onDisplayChange = onDisplayChange,
        )
        // The when covers all three states: a spinner while loading, the content once loaded, and
        // an empty state with a retry button on failure.
        when (state) {
            is PowerProfileState.Loading ->
                Box(
                    Modifier.fillMaxWidth().padding(vertical = AppTheme.Spacing.xl),
                    contentAlignment = Alignment.Center,
                ) {
                    Spinner()
                }

            is PowerProfileState.Loaded ->
                Content(
                    profile = state.profile,
                    type = erg,
                    display = display,
                    benchmark = benchmark,
                    reading = reading.value,
                    onReading = { reading.value = it },
                    onUseBenchmark = onUseBenchmark,
                    onOpenStrengths = onOpenStrengths,
                )

            is PowerProfileState.Failed ->
                EmptyStateView(
                    icon = Lucide.WifiOff,
                    title = "Couldn’t load your power profile",
                    message = "Check your connection and try again.",
                ) { AppButton("Try again", onRetry, size = ButtonSize.Big) }
        }
        // Bottom breathing room.
        Spacer(Modifier.height(AppTheme.Spacing.lg))
    }
}

@Composable
private fun Controls(
    erg: ErgType,
    window: PowerProfileWindow,
    display: MetricDisplay,
    shown: PowerProfile?,
    onErgChange: (ErgType) -> Unit,
    onWindowChange: (PowerProfileWindow) -> Unit,
    onDisplayChange: (MetricDisplay) -> Unit,
) {
    Column(
        Modifier

            .padding(horizontal = AppTheme.Spacing.md)
            .padding(bottom = AppTheme.Spacing.sm),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AppMenuChip(ErgType.entries.toList(), { it.label }, erg, onErgChange, "Erg")
            Spacer(Modifier.weight(1f))
            // The two-way switch between Power and Pace is labelled "W" and "Pace".
            SegmentPair(
                MetricDisplay.Power, MetricDisplay.Pace,
                { if (it == MetricDisplay.Power) "W" else "Pace" },
                display, onDisplayChange, "Unit",
            )
        }

        SegmentPair(
            PowerProfileWindow.entries.toList(), { it.label }, window, onWindowChange, "Window",
        )

        // The start date is only meaningful when the loaded profile matches the selected window.
        val since = shown?.since
        // The date appears only when a start date exists, the selected window is not All, and the
        // loaded profile's raw window equals the selected one. A profile loaded for a different
        // window therefore shows no date.
        if (since != null && window != PowerProfileWindow.All && shown.window == window.raw) {
            val date = PowerProfileFormat.date(since, readerZone)
            AppText(
                if (window == PowerProfileWindow.Season) "This season started $date" else "Since $date",
                style = AppTheme.Typography.caption,
                color = AppTheme.Palette.textSecondary,
            )
        }
    }
}

// Main content of the power profile screen: the empty state, the readout, the
// curve, the legend, the five-kilometre section, the strengths link and the
// list of personal bests.
@Composable
private fun Content(
    profile: PowerProfile,
    type: ErgType,
    display: MetricDisplay,
    benchmark: Int?,
    reading: Int?,
    onReading: (Int?) -> Unit,
    onUseBenchmark: (Int) -> Unit,
    onOpenStrengths: () -> Unit
) {
    // With no points, only the empty state is drawn and the function returns early, so none of the
    // sections below appear.
    if (profile.points.isEmpty()) {
        EmptyStateView(
            Lucide.ChartSpline,
            "Nothing on the ${type.label} yet",
            "Every session you row fills in the durations it covered, and so do your Concept2 Logbook results.",
        )
        return
    }
    // The readout, curve and legend share one horizontal inset. The readout and curve read the
    // same reading, so dragging the curve updates the readout.
    Readout(profile, display, reading, modifier = Modifier.padding(horizontal = AppTheme.Spacing.md))
    PowerCurveView(profile, benchmark, reading, onReading, modifier = Modifier.padding(horizontal = AppTheme.Spacing.md))
    Legend(profile, benchmark, modifier = Modifier.padding(horizontal = AppTheme.Spacing.md).padding(top = AppTheme.Spacing.xs, bottom = AppTheme.Spacing.md))
    // The 5 km section appears only when the profile includes a 5 km estimate.
    profile.fiveK?.let { FiveKSection(it, type, benchmark, onUseBenchmark) }
    if (profile.strengths.isNotEmpty()) Row(
        Modifier
            .appListBand()
            .clickable(onClick = onOpenStrengths)
            .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically)
    {
        AppText("Strengths", Modifier.weight(1f), AppTheme.Typography.headline, AppTheme.Palette.textPrimary)
        NavigationChevron(tint = AppTheme.Palette.inkFaint)
    }
    // The subtitle counts the profile's sessions and its Logbook results.
    SectionBand("Your bests", "${profile.sessions} sessions · ${profile.results} Logbook results")
    profile.points.forEach { point ->
        BestRow(point, display, benchmark, reading == point.seconds) { onReading(point.seconds) }
        HairlineDivider(AppTheme.Palette.separator)
    }
}

// Draws the reading at the chosen point of the curve, or a hint when no point is selected.
@Composable
private fun Readout(
    profile: PowerProfile,
    display: MetricDisplay,
    reading: Int?,
    modifier: Modifier,
) {
    Box(
        modifier
            .fillMaxWidth()
            .heightIn(min = AppTheme.ControlHeight.tap),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The selected point is found by an exact match on seconds. With no match, the hint text
        // is shown instead.
        val point = reading?.let { s ->
            profile.points.firstOrNull { it.seconds == s }
        }
        if (point != null) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
                verticalAlignment = Alignment.Top,
            ) {
                AppText(
                    text = PowerProfileFormat.value(point.watts, display),
                    modifier = Modifier.alignByBaseline(),
                    style = AppTheme.Typography.title3.copy(
                        fontWeight = FontWeight.Bold,
                        fontFeatureSettings = "tnum",
                    ),
                    color = AppTheme.Palette.textPrimary,
                )
                AppText(
                    text = "${PowerProfileFormat.duration(point.seconds)} · ${sourceLine(point.source)}",
                    modifier = Modifier.alignByBaseline(),
                    style = AppTheme.Typography.caption,
                    color = AppTheme.Palette.textSecondary,
                    maxLines = 2,
                )
            }
        } else {
            // A pendingSessions of zero or less shows the drag hint. A positive count shows how
            // many older sessions are still being read.
            val text = if (profile.pendingSessions <= 0) {
                "Drag across the curve"
            } else {
                "Still reading ${profile.pendingSessions} older sessions — this fills in shortly."
            }
            AppText(
                text = text,
                style = AppTheme.Typography.caption,
                color = AppTheme.Palette.textSecondary,
            )
        }
    }
}

// Legend row: the colour band with its benchmark caption, plus a dashed
// "Model" marker when the profile carries a model.
@Composable
private fun Legend(
    profile: PowerProfile,
    benchmark: Int?,
    modifier: Modifier,
) {
    // The swatch colour comes from the first point's watts, or from 0.0 when there are no points.
    // Content never reaches this with an empty list.
    val sustained = profile.points.firstOrNull()?.watts ?: 0.0
    val band = bandColour(sustained, benchmark)
    Row(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .size(width = 18.dp, height = 3.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(band),
            )
            // Without a benchmark the caption just reads "Your bests". With one, it names the
            // benchmark's 5 km time formatted as a clock.
            val caption =
                when (benchmark) {
                    null -> "Your bests"
                    else -> "Your bests, against your ${PowerProfileFormat.clock(benchmark)} 5 km"
                }
            AppText(
                caption,
                style = AppTheme.Typography.caption,
                color = AppTheme.Palette.textSecondary,
            )
        }
        if (profile.model != null) {
            val inkMuted = AppTheme.Palette.inkMuted
            Row(
                horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // An 18 × 2 dp dashed rounded rectangle, stroked at 1.5 dp with 4 dp on and 3 dp
                // off, matches the dashed model line on the chart.
                Canvas(Modifier.size(width = 18.dp, height = 2.dp)) {
                    drawRoundRect(
                        color = inkMuted,
                        style =
                            Stroke(
                                width = 1.5.dp.toPx(),
                                pathEffect =
                                    PathEffect.dashPathEffect(
                                        floatArrayOf(4.dp.toPx(), 3.dp.toPx()),
                                    ),
                            ),
                        cornerRadius = CornerRadius(size.height / 2f),
                    )
                }
                AppText("Model", style = AppTheme.Typography.caption, color = AppTheme.Palette.textSecondary)
            }
        }
    }
}

// The 5 km section: the suggested time, where it comes from, and a button that
// stores it as the user's benchmark when it differs from the current one.
@Composable
private fun FiveKSection(
    five: PowerProfile.FiveK,
    erg: ErgType,
    current: Int?,
    onUse: (Int) -> Unit,
) {
    // The suggested time is rounded half away from zero to whole seconds, so 1199.5 becomes 1200.
    // That whole number is both shown and compared with the benchmark.
    val suggested = Rounding.halfAwayFromZeroToInt(five.seconds)

    SectionBand("Your 5 km", "from your bests")
    Column(
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
        modifier = Modifier.padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.sm),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm)) {
            AppText(
                PowerProfileFormat.clock(suggested),
                style = AppTheme.Typography.title2.copy(
                    fontWeight = FontWeight.Bold,
                    fontFeatureSettings = "tnum",
                ),
                color = AppTheme.Palette.textPrimary,
                modifier = Modifier.alignByBaseline(),
            )
            AppText(
                "${PaceMath.formatTenths(suggested / 10.0)} /500 m",
                style = AppTheme.Typography.caption.copy(fontFeatureSettings = "tnum"),
                color = AppTheme.Palette.textSecondary,
                modifier = Modifier.alignByBaseline(),
            )
        }
        AppText(
            "From ${PowerProfileFormat.clock(five.fromSeconds)} over ${five.fromDistanceM} m \u00b7 ${fiveKSource(five.source)}",
            style = AppTheme.Typography.caption,
            color = AppTheme.Palette.textSecondary,
        )
        // When the rounded suggestion already equals the benchmark, only a confirmation is shown.
        // In every other case, including when there is no benchmark, a button offers to store the
        // suggestion.
        if (current == suggested) {
            AppText(
                "This is your benchmark.",
                style = AppTheme.Typography.subheadline,
                color = AppTheme.Palette.textSecondary,
            )
        } else {
            AppText(
                if (current != null) {
                    "Your benchmark says ${PowerProfileFormat.clock(current)}."
                } else {
                    "You have no 5 km benchmark on the ${erg.label} yet."
                },
                style = AppTheme.Typography.subheadline,
                color = AppTheme.Palette.textSecondary,
            )
            AppButton(
                text = "Use ${PowerProfileFormat.clock(suggested)} as my benchmark",
                onClick = remember(onUse, suggested) { { onUse(suggested) } },
                size = ButtonSize.Small,
                modifier = Modifier.padding(top = AppTheme.Spacing.xs),
            )
        }
    }
}

/** The best result for one duration, with its source on the trailing side. */
@Composable
private fun BestRow(
    point: PowerProfile.Point,
    display: MetricDisplay,
    benchmark: Int?,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Only the selected row gets the hairlineWash background; the others stay transparent.
    val hairlineWash = if (selected) AppTheme.Palette.hairlineWash else Color.Transparent
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(hairlineWash)
            .clickable(onClick = onClick)
            .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.sm),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        AppText(
            text = PowerProfileFormat.duration(point.seconds),
            modifier = Modifier.width(58.dp).alignByBaseline(),
            style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
            color = AppTheme.Palette.textPrimary,
        )
        // alignBy { it.measuredHeight } puts the swatch's bottom edge on the baseline the texts in
        // this row share.
        Box(
            Modifier
                .alignBy { it.measuredHeight }
                .size(width = 4.dp, height = 14.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(bandColour(point.watts, benchmark)),
        )
        // Headline value with its secondary form beneath.
        Column(Modifier.alignByBaseline(), verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline)) {
            AppText(
                text = PowerProfileFormat.value(point.watts, display),
                style = AppTheme.Typography.headline.copy(fontFeatureSettings = "tnum"),
                color = AppTheme.Palette.textPrimary,
            )
            AppText(
                text = PowerProfileFormat.secondary(point.watts, display),
                style = AppTheme.Typography.caption.copy(fontFeatureSettings = "tnum"),
                color = AppTheme.Palette.textSecondary,
            )
        }
        // The weighted spacer pushes the source text to the trailing edge.
        Spacer(Modifier.weight(1f))
        AppText(
            text = sourceLine(point.source),
            modifier = Modifier.alignByBaseline(),
            style = AppTheme.Typography.caption,
            color = AppTheme.Palette.textSecondary,
            textAlign = TextAlign.End,
        )
    }
}

/** Builds a source label from the date and what produced the result, skipping empty parts. */
fun fiveKSource(s: PowerProfile.Source, zone: String = readerZone): String {
    // Logbook results always use the fixed "Concept2 Logbook" name; other sources use their title,
    // or an empty string when it is null. Empty parts are then dropped, so a missing title leaves
    // only the date.
    val what = if (s.kind == "logbook") "Concept2 Logbook" else s.title.orEmpty()
    return listOf(PowerProfileFormat.date(s.date, zone), what).filter { it.isNotEmpty() }.joinToString(" · ")
}

/** Builds a row's source line from the date and the source title, skipping empty parts. */
fun sourceLine(s: PowerProfile.Source, zone: String = readerZone): String {
    val title = s.title.orEmpty()
    // Logbook sources get a "Logbook " prefix before their title. The trim removes the trailing
    // space when the title is empty, so a Logbook result with no title shows "date · Logbook".
    val what = if (s.kind == "logbook") "Logbook $title" else title
    return listOf(PowerProfileFormat.date(s.date, zone), what.trim())
        .filter { it.isNotEmpty() }
        .joinToString(" · ")
}

// Shows each duration's strength against the normalized curve; tapping a bar shows its numbers.
@Composable
fun StrengthsView(profile: PowerProfile, display: MetricDisplay, modifier: Modifier = Modifier) {
    // Seconds of the strength whose note is shown, if any.
    var open by remember { mutableStateOf<Int?>(null) }
    // The strengths screen scrolls vertically as a whole.
    val scroll = rememberScrollState()
    Column(
        modifier = modifier
            .fillMaxSize()
            .appGround()
            .verticalScroll(scroll),
    ) {
        AppText("How each duration compares with your normalized curve", modifier = Modifier.padding(horizontal = AppTheme.Spacing.md).padding(bottom = AppTheme.Spacing.sm), style = AppTheme.Typography.subheadline, color = AppTheme.Palette.textPrimary)
        // The example chart appears only when the profile has a model, drawn in a 140 dp tall
        // card.
        profile.model?.let { model -> Box(modifier = Modifier.padding(horizontal = AppTheme.Spacing.md).fillMaxWidth().appCard()) { StrengthsExample(profile.strengths, model, Modifier.fillMaxWidth().padding(AppTheme.Spacing.sm).height(140.dp)) } }
        // fromRaw may find no matching window, in which case the section band has no detail text.
        val window = PowerProfileWindow.fromRaw(profile.window)
        SectionBand("Against the line", window?.label)
        // The start padding equals a row's 58 dp duration column plus its md padding and sm
        // spacing. The end padding does the same for the 52 dp percentage column. This puts
        // "weaker" over the left half of each bar canvas and "stronger" over the right half.
        val gutters = Modifier.padding(start = 58.dp + AppTheme.Spacing.md + AppTheme.Spacing.sm, end = 52.dp + AppTheme.Spacing.md + AppTheme.Spacing.sm).padding(top = AppTheme.Spacing.sm)
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top, modifier = gutters) {
            AppText("weaker", textAlign = TextAlign.Center, style = AppTheme.Typography.caption2, color = AppTheme.Palette.inkFaint, modifier = Modifier.weight(1f))
            AppText("stronger", textAlign = TextAlign.Center, style = AppTheme.Typography.caption2, color = AppTheme.Palette.inkFaint, modifier = Modifier.weight(1f))
        }
        profile.strengths.forEach { strength ->
            StrengthBar(strength, remember(strength) { { open = if (open == strength.seconds) null else strength.seconds } })
            if (open == strength.seconds) {
                AppText(
                    "${PowerProfileFormat.duration(strength.seconds)}: your best is ${PowerProfileFormat.value(strength.watts, display)}; the line expects ${PowerProfileFormat.value(strength.expected, display)}.",
                    style = AppTheme.Typography.caption,
                    color = AppTheme.Palette.textSecondary,
                    modifier = Modifier.padding(horizontal = AppTheme.Spacing.md).padding(bottom = AppTheme.Spacing.xs),
                )
            }
        }
        Spacer(Modifier.height(AppTheme.Spacing.lg))
    }
}

// One row of the strengths list: the strength's duration, a bar drawn left or
// right of a centre line for its share against the line, and its percentage.
@Composable
private fun StrengthBar(s: PowerProfile.Strength, onClick: () -> Unit) {
    // The sign of the rounded percentage picks both the colour and the side of the bar. A fraction
    // of −0.004 rounds to 0, so it is drawn on the right in the primary colour.
    val pct = Rounding.halfAwayFromZeroToInt(s.fraction * 100)
    val grid = AppTheme.Palette.hairlineWash
    val fill = if (pct >= 0) AppTheme.Palette.textPrimary else AppTheme.Palette.inkFaint
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.xs)
            .semantics {
                contentDescription = "${PowerProfileFormat.duration(s.seconds)}, $pct percent against the line"
            },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
    ) {
        AppText(
            PowerProfileFormat.duration(s.seconds),
            modifier = Modifier.width(58.dp),
            style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
            color = AppTheme.Palette.textPrimary,
        )
        Canvas(Modifier.weight(1f).height(22.dp)) {
            val mid = size.width / 2
            // The bar fills half the width at 10% against the line and never shrinks below 2dp.
            val len = max(2.dp.toPx(), min(abs(s.fraction) / 0.1, 1.0).toFloat() * mid)
            drawLine(grid, Offset(mid, 0f), Offset(mid, size.height), strokeWidth = AppTheme.Chart.gridWidth.toPx())
            val barH = 10.dp.toPx()
            // Bars for values at or above zero start at the centre line and grow to the right.
            // Negative bars end at the centre line and grow to the left.
            val left = if (pct >= 0) mid else mid - len
            drawRoundRect(
                fill,
                topLeft = Offset(left, (size.height - barH) / 2),
                size = Size(len, barH),
                cornerRadius = CornerRadius(barH / 2, barH / 2),
            )
        }
        AppText(
            PowerProfileFormat.percent(s.fraction),
            modifier = Modifier.width(52.dp),
            style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold, fontFeatureSettings = "tnum"),
            color = AppTheme.Palette.textPrimary,
            textAlign = TextAlign.End,
        )
    }
}

/**
 * Plots the model's expected line as a dashed path across the durations the strengths cover, with
 * a dot for each best. One example strength is drawn in the go colour, with a vertical rule
 * measuring how far it lies from the line. Strengths are assumed to be listed so that the first
 * and last give the axis ends, and a small legend at the top names the example.
 */
@Composable
fun StrengthsExample(strengths: List<PowerProfile.Strength>, model: PowerProfile.Model, modifier: Modifier = Modifier) {
    // The single representative point: a 5-minute best, else the biggest deviation.
    val example = strengths.firstOrNull { it.seconds == 300 } ?: strengths.maxByOrNull { abs(it.fraction) }
    val modelInk = AppTheme.Palette.inkMuted
    val ink = AppTheme.Palette.textPrimary
    val go = AppTheme.Palette.go
    // The axis ends come from the first and last strengths, or 30 s and 3600 s when the list is
    // empty.
    val t0 = strengths.firstOrNull()?.seconds?.toDouble() ?: 30.0
    val t1 = strengths.lastOrNull()?.seconds?.toDouble() ?: 3600.0
    Box(
        modifier
            .clearAndSetSemantics {
                contentDescription = "A line through your bests, with " +
                    "one best and its distance from the line"
            }
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // h excludes a 16 dp strip at the bottom, kept free for the duration labels.
            val w = size.width; val h = size.height - 16.dp.toPx()
            val all = strengths.flatMap { listOf(it.watts, it.expected) }
            // The value range covers every best and every expected value, padded by 10 W on each
            // side. It falls back to 140–410 W when there are none.
            val hi = (all.maxOrNull() ?: 400.0) + 10.0
            val lo = (all.minOrNull() ?: 150.0) - 10.0
            // This is a log scale between t0 and t1, inset 8 dp on both sides. The max(0.0001, …)
            // guards the case t0 == t1, for example a single strength, which places every x at the
            // left inset.
            fun sx(t: Double) = (((ln(t) - ln(t0)) / max(0.0001, ln(t1) - ln(t0))).toFloat()) * (w - 2 * 8.dp.toPx()) + 8.dp.toPx()
            // The 18 dp top inset leaves room for the legend row. In total 24 dp of h is given up,
            // so the lowest value sits 6 dp above the bottom strip.
            fun sy(v: Double) = 18.dp.toPx() + (((hi - v) / (hi - lo)).toFloat()) * (h - 24.dp.toPx())
            // The expected line, quiet and dashed.
            val line = Path()
            var t = t0; var first = true
            // The model is sampled geometrically, 4 % at a time. From 30 s to 3600 s that is about
            // ln 120 / ln 1.04 ≈ 122 steps. The 1.001 tolerance keeps a sample that lands just
            // past t1, and the last sample may fall up to 4 % short of t1.
            while (t <= t1 * 1.001) {
                if (first) { line.moveTo(sx(t), sy(model.at(t))); first = false } else line.lineTo(sx(t), sy(model.at(t)))
                t *= 1.04
            }
            drawPath(line, color = modelInk, style = Stroke(width = 1.5.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 4.dp.toPx()))))
            // Your bests; the example gets the go colour.
            for (s in strengths) {
                // The example is matched by seconds, so only that strength gets the larger 6 dp
                // dot in the go colour.
                val isHere = example?.seconds == s.seconds
                drawCircle(color = if (isHere) go else ink, radius = (if (isHere) 6f else 3.5f).dp.toPx(), center = Offset(sx(s.seconds.toDouble()), sy(s.watts)))
            }
            // The distance, measured: a thin vertical rule between the example best and the line.
            example?.let { e ->
                val x = sx(e.seconds.toDouble())
                // The rule runs from the example's best down or up to the model's expected value
                // at the same duration.
                drawLine(color = ink, start = Offset(x, sy(e.watts)), end = Offset(x, sy(e.expected)), strokeWidth = 1.2.dp.toPx())
            }
        }
        // Legend for the example point.
        example?.let {
            // The legend sits at the top centre, inside the 18 dp inset reserved in sy.
            Row(Modifier.align(Alignment.TopCenter), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro)) {
                Box(Modifier.size(8.dp).clip(CircleShape).background(go))
                AppText(exampleKey(it), style = AppTheme.Typography.caption2, color = AppTheme.Palette.textSecondary, maxLines = 1, softWrap = false)
            }
        }
        // The end labels show t0 and t1, truncated to whole seconds.
        Row(Modifier.align(Alignment.BottomCenter).fillMaxWidth(), verticalAlignment = Alignment.Top) {
            AppText(PowerProfileFormat.duration(t0.toInt()), style = AppTheme.Typography.caption2, color = AppTheme.Palette.inkFaint)
            Spacer(Modifier.weight(1f))
            AppText(PowerProfileFormat.duration(t1.toInt()), style = AppTheme.Typography.caption2, color = AppTheme.Palette.inkFaint)
        }
    }
}

/**
 * The percentage is rounded half away from zero, and its sign is written separately from its
 * absolute value. Example: a fraction of −0.034 gives −3.4, which rounds to −3 and is shown as "−3
 * %". A fraction of 0 shows "+0 %".
 */
fun exampleKey(e: PowerProfile.Strength): String {
    val pct = Rounding.halfAwayFromZeroToInt(e.fraction * 100)
    return "your ${PowerProfileFormat.duration(e.seconds)} best, ${if (pct >= 0) "+" else "−"}${abs(pct)} % from the line"
}

// The section that lists the new personal bests and opens the power profile on tap.
/** SessionNewBestsSection — "New bests" section for the summary card: one row per new
 * best. Each row shows the duration, the new value, a PBBadge, and a "was X" /
 * "first time this long" reference on the trailing edge.
 *
 * Beneath the list a "Power profile" link opens the power profile.
 *
 * Returns no content when [bests] is null or empty. */
@Composable
fun SessionNewBestsSection(
    bests: SessionBests?,
    display: MetricDisplay,
    /** Open the power profile for a rower type. The default does nothing. */
    onOpenProfile: (ErgType) -> Unit = { /* no-op */ },
) {
    // A null bests value or an empty list draws nothing at all, not even the heading.
    if (bests == null || bests.bests.isEmpty()) return
    // One row per new best; a separator hairline follows each row.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The heading's detail text is the number of new bests.
        SectionBand(title = "New bests", detail = bests.bests.size.toString())
        bests.bests.forEach { best ->
            // Baseline-aligned row, leading content first.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.sm),
                horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
                verticalAlignment = Alignment.Top,
            ) {
                AppText(
                    PowerProfileFormat.duration(best.seconds),
                    modifier = Modifier.width(58.dp).alignByBaseline(),
                    style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
                    color = AppTheme.Palette.textPrimary,
                )
                AppText(
                    PowerProfileFormat.value(best.watts, display),
                    modifier = Modifier.alignByBaseline(),
                    style = AppTheme.Typography.headline.copy(fontFeatureSettings = "tnum"),
                    color = AppTheme.Palette.textPrimary,
                )
                PBBadge(modifier = Modifier.alignByBaseline())
                Spacer(modifier = Modifier.weight(1f))
                // With no previous value, the row says this is the first time at that duration
                // instead of showing "was …".
                val prior = best.previous
                AppText(
                    if (prior != null) "was ${PowerProfileFormat.value(prior, display)}" else "first time this long",
                    modifier = Modifier.alignByBaseline(),
                    style = AppTheme.Typography.caption,
                    color = AppTheme.Palette.textSecondary,
                )
            }
            HairlineDivider(AppTheme.Palette.separator)
        }
        // Link to the power profile: primary text with a trailing chevron in the faint ink.
        val openProfile = remember(onOpenProfile, bests) {
            { openBestErgProfile(onOpenProfile, bests) }
        }
        // The tap handler is remembered per onOpenProfile and bests, so it opens the profile for
        // this bests' erg.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = openProfile)
                .padding(AppTheme.Spacing.md),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppText(
                "Power profile",
                modifier = Modifier.weight(1f),
                style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
                color = AppTheme.Palette.textPrimary,
            )
            NavigationChevron(tint = AppTheme.Palette.inkFaint)
        }
    }
}

/** Opens the profile for the erg the session bests relate to, falling back to the rower. */
private fun openBestErgProfile(onOpenProfile: (ErgType) -> Unit, bests: SessionBests) {
    // The erg is found by matching bests.erg against each ErgType's raw value. Any value that
    // matches none of them opens the Rower profile.
    val ty = ErgType.entries.firstOrNull { it.raw == bests.erg } ?: ErgType.Rower
    onOpenProfile(ty)
}
