package app.zenmerex.android.ui.shared

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.layout.FirstBaseline
import androidx.compose.ui.layout.LastBaseline
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp

import app.zenmerex.android.domain.IntensityBand

/**
 * A single entry in the zone key: one filled, labelled cell of the range bar.
 *
 * This chip has no color rule of its own; it asks [AppTheme]'s palette for the fill a band renders with.
 *
 * The baseline passed to the enclosing Row is not a text baseline: it sits [AppTheme.Bar.chipBaselineHang] above
 * the chip's bottom edge.
 */
@Composable
fun BandChip(
    band: IntensityBand,
    modifier: Modifier = Modifier,
    height: Dp = AppTheme.Bar.height,
    width: Dp = AppTheme.Laps.chipWidth,
    radius: Dp = AppTheme.Control.inkBlockRadius,
) {
    // Hatched and Unplaceable bands use fixed ink-block fills; every other band takes its fill
    // from the palette by token.
    val fill = when (band) {
        IntensityBand.Hatched -> AppTheme.Palette.inkBlockRest
        IntensityBand.Unplaceable -> AppTheme.Palette.inkBlockUnplaced
        else -> AppTheme.Palette.bandFill(band.token())
    }

    val hang = AppTheme.Bar.chipBaselineHang
    val description = "${band.raw} band"

    // The layout step sits before size, so the measured placeable already carries the chip's final
    // height.
    Box(
        modifier
            .semantics { contentDescription = description }
            .layout { measurable, constraints ->
                val placeable = measurable.measure(constraints)
                // The baseline is counted up from the bottom edge: a 40 px chip with a 6 px hang
                // gives baseline 34.
                val baseline = placeable.height - hang.roundToPx()
                // Both baselines are set to the same value, so a Row aligning on either one lines
                // chips up alike.
                layout(placeable.width, placeable.height, mapOf(FirstBaseline to baseline, LastBaseline to baseline)) {
                    placeable.place(0, 0)
                }
            }
            .size(width, height)
            .clip(AppTheme.Shape.continuous(radius))
            .drawBehind {
                // The fill is drawn after the clip, so it takes the rounded shape.
                drawRect(color = fill)
            },
    )
}
