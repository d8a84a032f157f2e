package app.zenmerex.android.ui.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.zenmerex.android.domain.IntensityBand

/// The zone-coloured intensity ramp. Painted as a row of **discrete** bands
/// (no continuous ramp) — each a solid `AppTheme.Palette.bandFill` tone, separated by [gap].
/// When [segmentsAreRounded] is set each band is clipped on its own; otherwise the whole row is.
@Composable
fun IntensityRampView(
    modifier: Modifier = Modifier,
    height: Dp = AppTheme.Bar.height,
    cornerRadius: Dp = AppTheme.Bar.channelRadius,
    gap: Dp = AppTheme.Bar.gap,
    segmentsAreRounded: Boolean = false,
    opacity: Float = 1f,
) {
    val shape = AppTheme.Shape.continuous(cornerRadius)

    // Clipping goes either on the row or on each band, never both. Opacity is applied to the whole
    // row, so all bands fade together.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .alpha(opacity)
            .then(if (segmentsAreRounded) Modifier else Modifier.clip(shape))
            .clearAndSetSemantics { contentDescription = "The intensity ramp, slowest to fastest" },
        horizontalArrangement = Arrangement.spacedBy(gap),
        verticalAlignment = Alignment.Top,
    ) {
        // Equal weights give every band the same width, and colourRamp order sets left-to-right
        // order.
        IntensityBand.colourRamp.forEach { band ->
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .then(if (segmentsAreRounded) Modifier.clip(shape) else Modifier)
                    .background(AppTheme.Palette.bandFill(band.token()))
            )
        }
    }
}

// ── Ramp rail ─────────────────────────────────────────────────────────────────

/// The ramp rail's floating **marker pill** — a solid capsule (corner radius half its width) sized by
/// [width] / [height], with a `AppTheme.Rail.pinRing` border. It is placed along the [across]-wide
/// travel at [fraction], kept inside the travel.
@Composable
fun RampMarker(
    fraction: Double,
    across: Dp,
    modifier: Modifier = Modifier,
    width: Dp = AppTheme.Rail.pinWidth,
    height: Dp = AppTheme.Rail.pinHeight,
    opacity: Float = 1f,
) {
    // Out-of-range fractions pin the marker to an end. The upper bound is floored at zero because
    // coerceIn throws when its minimum exceeds its maximum, which would happen if the pin is wider
    // than the travel. For example, with across 100dp and width 10dp, f 0.5 gives x 45dp, f 0
    // gives -5dp clamped to 0dp, and f 1 gives 95dp clamped to 90dp.
    val f = fraction.coerceIn(0.0, 1.0)
    // Centre the pin on f, clamped so it stays within the travel.
    val x = (across * f.toFloat() - width / 2).coerceIn(0.dp, (across - width).coerceAtLeast(0.dp))
    // The fill and the border use the same shape, so the ring follows the capsule outline.
    Box(
        modifier = modifier
            .offset(x = x, y = 0.dp)
            .alpha(opacity)
            .size(width = width, height = height)
            .background(AppTheme.Palette.barMarker, AppTheme.Shape.continuous(width / 2))
            .border(AppTheme.Rail.pinRing, AppTheme.Palette.barMarkerRing, AppTheme.Shape.continuous(width / 2))
    )
}
