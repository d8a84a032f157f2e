package app.zenmerex.android.ui.live

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times

import app.zenmerex.android.domain.IntensityBand
import app.zenmerex.android.domain.LiveFormat
import app.zenmerex.android.domain.MetricDisplay
import app.zenmerex.android.domain.PowerMath
import app.zenmerex.android.domain.offsetSeconds
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.IntensityRampView

import java.util.Locale
import kotlin.math.abs

// The intensity ramp track with position marks: a caret below the track for the target,
// and pins for the interval average and the live position.
@Composable
fun PositionRailView(
    // The target, in seconds per 500m relative to 5 km pace; null when there is none.
    targetOffset: Double?,
    // The live position, in seconds per 500m relative to 5 km pace; null when there is none.
    actualOffset: Double?,
    modifier: Modifier = Modifier,
    // The interval average, in seconds per 500m relative to 5 km pace.
    averageOffset: Double? = null,
    // The 5 km pace the band values are computed from; without it the track carries no values.
    pace5kSecondsPer500m: Double? = null,
    // The metric the band values are shown in — pace as m:ss, power as watts.
    display: MetricDisplay = MetricDisplay.default,
) {
    val spoken = spokenPosition(targetOffset, actualOffset)
    val rail = AppTheme.Rail
    // The height stacks the pin, the gap and the caret, so the caret below the track stays inside
    // the frame.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .height(rail.pinHeight + rail.caretGap + rail.caretHeight)
            .semantics {
                contentDescription = "Position on the ramp"
                stateDescription = spoken
            },
    ) {
        // The marks and the band values are all placed against this one width, so they line up
        // with the segments.
        val across = maxWidth
        // Centre the track vertically within the pin height.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .offset(y = (rail.pinHeight - rail.height) / 2),
        ) {
            IntensityRampView(
                height = rail.height,
                cornerRadius = rail.segmentRadius,
                gap = rail.segmentGap,
                segmentsAreRounded = true,
                opacity = rail.segmentOpacity,
            )
            if (pace5kSecondsPer500m != null) {
                BandValues(pace5kSecondsPer500m, display, across)
            }
        }
        // Drawn after the track so the marks sit on top, with the live pin last.
        if (targetOffset != null) {
            Caret(IntensityBand.rampPosition(targetOffset), across)
        }
        // The interval average in the reverse colours of the live pin.
        if (averageOffset != null) {
            Pin(IntensityBand.rampPosition(averageOffset), across, fill = Color.Black, edge = Color.White)
        }
        if (actualOffset != null) {
            Pin(IntensityBand.rampPosition(actualOffset), across, fill = Color.White, edge = Color.Black)
        }
    }
}

// An upward-pointing triangle below the track, marking the target position.
@Composable
private fun Caret(fraction: Double, across: Dp) {
    val rail = AppTheme.Rail
    val ink = AppTheme.Palette.ink
    Canvas(
        modifier = Modifier
            .offset(x = placed(fraction, across, rail.caretWidth), y = rail.pinHeight + rail.caretGap)
            .size(rail.caretWidth, rail.caretHeight),
    ) {
        val path = Path().apply {
            // The apex sits at the top centre, so the triangle points up at the track.
            moveTo(size.width / 2f, 0f)
            lineTo(size.width, size.height)
            lineTo(0f, size.height)
            close()
        }
        drawPath(path, ink)
    }
}

// A rounded, bordered pin centred on the given fraction across the rail.
@Composable
private fun Pin(
    fraction: Double,
    across: Dp,
    fill: Color,
    edge: Color,
) {
    val rail = AppTheme.Rail
    // The border is added on both sides, so the pin is centred on its outer edge.
    val pinWidth = rail.pinWidth + 2 * rail.pinBorder
    val shape = AppTheme.Shape.continuous(rail.pinRadius)
    Box(
        modifier = Modifier
            .offset(x = placed(fraction, across, pinWidth))
            .size(width = pinWidth, height = rail.pinHeight)
            .background(fill, shape)
            .border(rail.pinBorder, edge, shape),
    )
}

// The left edge of a mark of the given width centred at a fraction across, held inside
// the frame — fraction 1.0 lands flush with the right edge rather than spilling past it.
private fun placed(fraction: Double, across: Dp, width: Dp): Dp {
    val clamped = fraction.coerceIn(0.0, 1.0).toFloat()
    // The left edge is clamped to 0..(across − width), so a mark never spills out of the frame.
    // With across 300dp and width 20dp, fraction 1.0 gives 290dp, which is pulled back to 280dp.
    // maxOf keeps the upper bound at zero when the mark is wider than the rail.
    return (across * clamped - width / 2).coerceIn(0.dp, maxOf(across - width, 0.dp))
}

// The value at each band boundary, in the chosen metric, drawn in the segment that
// follows the boundary.
@Composable
private fun BandValues(pace5k: Double, display: MetricDisplay, across: Dp) {
    val rail = AppTheme.Rail
    // Six segments share the width, minus the five gaps between them. With 300dp across and 6dp
    // gaps, each segment is 45dp.
    val segmentWidth = (across - 5 * rail.segmentGap) / 6
    boundaryOffsets.forEachIndexed { index, offset ->
        val pace = pace5k + offset
        // Every display other than Pace shows watts.
        val text = if (display == MetricDisplay.Pace) {
            LiveFormat.mmss(pace)
        } else {
            PowerMath.avgWattsFromPace500(pace).toString()
        }
        // Boundary `index` starts segment `index + 1`.
        Box(
            modifier = Modifier
                .offset(x = (segmentWidth + rail.segmentGap) * (index + 1))
                .width(segmentWidth)
                .height(rail.height)
                // An overlay, not content: the rail speaks its position sentence instead.
                .clearAndSetSemantics { },
            contentAlignment = Alignment.CenterStart,
        ) {
            AppText(
                text = text,
                modifier = Modifier.padding(start = rail.segmentRadius * 2f),
                style = AppTheme.Typography.railBandValue.copy(letterSpacing = rail.labelTracking.sp),
                color = AppTheme.Palette.onBandInk,
                maxLines = 1,
                softWrap = false,
                minScale = 0.7f,
            )
        }
    }
}

// The rail's position as spoken to accessibility services.
private fun spokenPosition(targetOffset: Double?, actualOffset: Double?): String {
    // With no live position, the rail says "not rowing yet" even when a target exists.
    val actual = actualOffset ?: return "not rowing yet"
    val band = IntensityBand.band(actual)
    val target = targetOffset ?: return "in the ${band.raw} band"
    val delta = actual - target
    return when {
        // A delta under half a second either way counts as on target. A delta of −1.26 reads "1.3
        // seconds harder than asked". Locale.ROOT keeps the decimal point a dot whatever the
        // device locale.
        abs(delta) < 0.5 -> "on target"
        // Offsets are seconds per 500 m, so the sign alone names the direction.
        delta < 0 -> "${"%.1f".format(Locale.ROOT, abs(delta))} seconds harder than asked"
        else -> "${"%.1f".format(Locale.ROOT, abs(delta))} seconds easier than asked"
    }
}

// The rail for the live session: the current interval's target, the live position and the
// interval average, all measured from the athlete's 5 km pace. Nothing is drawn without a
// positive 5 km time or a current interval.
@Composable
fun SessionPositionRail(state: LiveSessionState, metrics: LiveMetrics, modifier: Modifier = Modifier) {
    val pb = state.pb5kSeconds ?: return
    // A zero or negative 5 km time draws nothing.
    if (pb <= 0) return
    // The 5 km time in tenths of a second over ten 500 m splits gives seconds per 500 m.
    val pb5kPaceSeconds = pb / 10.0
    val current = state.currentInterval ?: return
    // A live reading of zero or below leaves the live pin out instead of being converted to a
    // pace.
    val liveOffset = state.currentLiveWatts.takeIf { it > 0 }
        ?.let { PowerMath.pace500FromWatts(it) - pb5kPaceSeconds }
    // The average comes back as a pace, and the 5 km pace is subtracted to put it on the same
    // offset scale as the other marks.
    val average = displayedIntervalAverage(state, metrics).railPaceSecondsPer500m(state.metricDisplay)
    PositionRailView(
        targetOffset = current.target?.let { IntensityBand.offsetSeconds(it, pb) },
        actualOffset = liveOffset,
        averageOffset = average?.let { it - pb5kPaceSeconds },
        pace5kSecondsPer500m = pb5kPaceSeconds,
        display = state.metricDisplay,
        modifier = modifier,
    )
}

// The fast-edge offsets of the colour ramp's bands, in order; bands without one are skipped.
private val boundaryOffsets: List<Double> =
    IntensityBand.colourRamp.mapNotNull { it.fastEdgeOffsetSeconds }
