package app.zenmerex.android.ui.builder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle

import app.zenmerex.android.domain.IntensityBand
import app.zenmerex.android.domain.LiveFormat
import app.zenmerex.android.domain.PowerDisplay
import app.zenmerex.android.domain.PowerMath
import app.zenmerex.android.domain.Target
import app.zenmerex.android.domain.band
import app.zenmerex.android.domain.offsetSeconds
import app.zenmerex.android.ui.shared.AdaptiveStack
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.IntensityRampView
import app.zenmerex.android.ui.shared.RampMarker
import app.zenmerex.android.ui.shared.token
import app.zenmerex.android.ui.shared.trimLineLeading

import java.util.Locale
import kotlin.math.abs

/**
 * Previews where a step's target lands on the intensity ramp: what the target
 * resolves to, the ramp with a marker at the target's offset from the 5 km
 * pace, the band boundaries under it, and a note saying which band the step
 * draws or why it draws none.
 *
 * @param target the step being written, or null for an empty step.
 * @param pb5kSeconds the athlete's 5 km benchmark in seconds, or null.
 * @param modifier placement modifier.
 */
@Composable
fun TargetBandPreview(
    target: Target?,
    pb5kSeconds: Int?,
    modifier: Modifier = Modifier,
) {
    // Offset of the target from the 5 km pace, and where that falls on the ramp.
    val offset = target?.let { IntensityBand.offsetSeconds(it, pb5kSeconds) }
    // This is computed even for a null target, because band() takes the nullable target. The
    // offset is null in that case.
    val band = IntensityBand.band(target, pb5kSeconds = pb5kSeconds)
    val markerFraction = offset?.let { IntensityBand.rampPosition(it) }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
        horizontalAlignment = Alignment.Start,
    ) {
        ResolvedLine(target, pb5kSeconds)

        // The ruler: the ramp, with the marker on it when there is an offset.
        BoxWithConstraints(Modifier.fillMaxWidth().height(AppTheme.Rail.pinHeight)) {
            // The ruler's measured width is passed to the marker so its fraction maps onto the
            // same width as the ramp.
            val rampWidth = maxWidth
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                IntensityRampView()
            }
            // Drawn only when there is a number to draw it from.
            if (markerFraction != null) {
                RampMarker(fraction = markerFraction, across = rampWidth)
            }
        }

        BoundaryAxis(pb5kSeconds = pb5kSeconds)

        Note(target = target, band = band, offset = offset)
    }
}

/**
 * The benchmark the target is resolved against, beside what the target
 * resolves to. A value that cannot be resolved is shown as a dash.
 */
@Composable
private fun ResolvedLine(target: Target?, pb5kSeconds: Int?) {
    AdaptiveStack(
        spacing = AppTheme.Spacing.xs,
        modifier = Modifier.fillMaxWidth(),
    ) {
        AppText(
            text = pb5kSeconds?.let { seconds ->
                "at your 5 km benchmark of ${LiveFormat.hms(seconds)}"
            } ?: "with no 5 km benchmark on record",
            modifier = Modifier.flexible(),
            style = AppTheme.Typography.caption,
            color = AppTheme.Palette.textSecondary,
        )
        Spacer(Modifier)
        AppText(
            text = resolvedText(target, pb5kSeconds),
            style = AppTheme.Typography.caption.copy(
                fontWeight = FontWeight.SemiBold,
                fontFeatureSettings = "tnum",
            ),
        )
    }
}

/**
 * The band boundaries as labels under the ramp, one equally weighted column
 * per band in [IntensityBand.colourRamp].
 */
@Composable
private fun BoundaryAxis(pb5kSeconds: Int?) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Bar.gap),
        verticalAlignment = Alignment.Top,
    ) {
        // Only the first band's label gets "+", since it covers everything faster than its edge.
        IntensityBand.colourRamp.forEachIndexed { index, band ->
            AppText(
                text = edgeLabel(
                    band = band,
                    isFirst = index == 0,
                    pb5kSeconds = pb5kSeconds,
                ),
                modifier = Modifier.weight(1f),
                style = AppTheme.Typography.metricLabel.copy(fontFeatureSettings = "tnum"),
                color = AppTheme.Palette.textSecondary,
                maxLines = 1,
                textAlign = TextAlign.Center,
                minScale = 0.6f,
            )
        }
    }
}

/**
 * Says which band this step draws and how far its target sits from the 5 km
 * pace, or why it draws no band.
 */
@Composable
private fun Note(
    target: Target?,
    band: IntensityBand,
    offset: Double?,
) {
    val neutral = AppTheme.Palette.textSecondary
    // Both are needed: the band name comes from a placed band and the distance phrase from the
    // offset. If either is missing, the unplaceable note is shown.
    if (band.isPlaced && offset != null) {
        val ink = AppTheme.Palette.bandInk(band.token())
        // Only the band name takes the band's ink; the rest stays neutral.
        BasicText(
            text = buildAnnotatedString {
                // The lead-in and the tail use the same neutral colour as the fallback note.
                withStyle(SpanStyle(color = neutral)) { append("This step will draw ") }
                withStyle(
                    SpanStyle(
                        color = ink,
                        fontWeight = FontWeight.Bold,
                    ),
                ) { append(band.raw) }
                withStyle(SpanStyle(color = neutral)) {
                    append(" on the bar — ${offsetPhrase(offset)}.")
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .trimLineLeading(AppTheme.Typography.caption),
            style = AppTheme.Typography.caption,
        )
    } else {
        AppText(
            text = unplaceableNote(target),
            color = neutral,
            style = AppTheme.Typography.caption,
        )
    }
}

/** What a target resolves to at the given benchmark, in the words the stepper uses. */
private fun resolvedText(target: Target?, pb5kSeconds: Int?): String {
    if (target == null) return "no target"
    // A stroke-rate target short-circuits here, so pace and watts are never shown for it.
    target.strokeRate?.let { return "$it spm" }
    // Show pace and watts together, deriving whichever one the target does not resolve to.
    val pace = target.resolvedPaceSecondsPer500m(pb5kSeconds)
    val watts = target.resolvedWatts(pb5kSeconds)
    // Pace is preferred. Watts are converted to pace only when no pace resolves, and the line is a
    // dash when neither resolves.
    val paceValue = pace ?: watts?.let { PowerMath.pace500FromWatts(it) } ?: return "—"
    // Whichever value resolved is shown as it is. Only the missing one is derived, so the two
    // agree through PowerMath.
    val wattsValue = watts ?: PowerMath.avgWattsFromPace500(paceValue)
    return "${LiveFormat.mmss(paceValue)} /500 m · ${PowerDisplay.string(wattsValue)}"
}

/**
 * The axis label for a band: the pace at its fast edge for the athlete's 5 km
 * pace per 500 m, with a "+" on the first band. With no 5 km benchmark the
 * label reads "faster".
 */
private fun edgeLabel(band: IntensityBand, isFirst: Boolean, pb5kSeconds: Int?): String {
    // 5 km is ten lengths of 500 m, so dividing by 10 gives the pace per 500 m. For example, 1200
    // s gives 120.0 s, and a fast edge of -5 gives 115 s. A zero or negative benchmark counts as
    // no benchmark.
    val five = pb5kSeconds?.takeIf { it > 0 }?.toDouble()?.div(10.0)
    val offset = band.fastEdgeOffsetSeconds
    // Falls back to "faster" when there is no usable benchmark, and also when the band has no fast
    // edge.
    if (five == null || offset == null) return "faster"
    val label = LiveFormat.hms(five + offset)
    return if (isFirst) "$label+" else label
}

/** How far the offset sits from the 5 km pace, in words for the note. */
private fun offsetPhrase(offset: Double): String = when {
    // Anything under 0.05 s would print as "0.0 s" with one decimal, so it reads as exact instead.
    abs(offset) < 0.05 -> "exactly your 5 km pace"
    // Locale.ROOT keeps the decimal separator as a dot whatever the device locale is.
    offset < 0 ->
        "${"%.1f".format(Locale.ROOT, abs(offset))} s under your 5 km pace"
    else ->
        "${"%.1f".format(Locale.ROOT, abs(offset))} s over your 5 km pace"
}

/**
 * Why a step draws no band: it has no target, its target is a cadence, or its
 * target needs a 5 km benchmark.
 */
private fun unplaceableNote(target: Target?): String = when (target) {
    // The order matters. Null and cadence are matched first, and every other target is taken to
    // need a benchmark.
    null -> "With no target, this step draws grey — the colour that means nothing was written."
    is Target.StrokeRate ->
        "A cadence is not an intensity: r${target.rate} says nothing about how hard, " +
            "so this step draws grey."
    else ->
        "This target needs a 5 km benchmark before it has a colour. " +
            "Anything written as a share of your benchmark keeps one either way."
}
