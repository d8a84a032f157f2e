package app.zenmerex.android.ui.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import app.zenmerex.android.domain.IntensityBand

/** The rounded band slab: centred single-line label on a rounded fill, with tabular figures.
 * [fill] and [ink] are resolved at the call site; this wrapper only sizes and composes. With
 * [shrinksToFit] the label scales down to the slab's minimum scale. */
@Composable
internal fun BandSlab(
    text: String,
    fill: Color,
    ink: Color,
    modifier: Modifier = Modifier,
    style: TextStyle = AppTheme.Typography.caption2.copy(fontWeight = FontWeight.ExtraBold),
    shrinksToFit: Boolean = false,
    minWidth: Dp? = null,
    minHeight: Dp? = null,
) {
    // Clip comes before background so the fill takes the rounded shape. The minimum size is set
    // before the padding, so it bounds the whole slab, insets included, not just the label.
    Box(
        modifier =
            modifier
                .clip(AppTheme.Shape.continuous(AppTheme.Control.slabRadius))
                .background(fill)
                .defaultMinSize(
                    minWidth = minWidth ?: Dp.Unspecified,
                    minHeight = minHeight ?: Dp.Unspecified,
                )
                .padding(
                    horizontal = AppTheme.Control.chipInsetH,
                    vertical = AppTheme.Control.chipInsetVTall,
                ),
        contentAlignment = Alignment.Center,
    ) {
        // Tabular figures give every digit the same width, so a changing value does not make the
        // slab jitter. The label never wraps; with shrinksToFit it scales down instead.
        AppText(
            text = text,
            style = style.copy(fontFeatureSettings = "tnum"),
            color = ink,
            maxLines = 1,
            softWrap = false,
            minScale = if (shrinksToFit) AppTheme.MinScale.slabValue else null,
        )
    }
}

/** The count slab: [ink] (`textPrimary` by default) as the fill with `onInk` label ink. When
 * [boxed], the slab gets a definite minimum size ([Control.slabCountMinWidth] /
 * [Control.slabCountHeight]); unboxed it grows to the numeral's own width. Delegates to the
 * shared [BandSlab]. */
@Composable
internal fun BandSlabCount(
    text: String,
    modifier: Modifier = Modifier,
    ink: Color = AppTheme.Palette.textPrimary,
    boxed: Boolean = false,
) {
    // The colours are inverted here: the ink colour becomes the fill, and onInk draws the numeral
    // on top.
    BandSlab(
        text = text,
        fill = ink,
        ink = AppTheme.Palette.onInk,
        modifier = modifier,
        minWidth = if (boxed) AppTheme.Control.slabCountMinWidth else null,
        minHeight = if (boxed) AppTheme.Control.slabCountHeight else null,
    )
}

/** The band value slab: the band fill with the band label ink, or a transparent fill with
 * `textPrimary` when the band is not placed. The value shrinks to fit. */
@Composable
internal fun BandSlabValue(
    text: String,
    band: IntensityBand,
    style: TextStyle,
    modifier: Modifier = Modifier,
) {
    val token = band.token()
    // An unplaced band gets no fill, so only the label shows, drawn in textPrimary.
    val fill = if (band.isPlaced) AppTheme.Palette.bandFill(token) else Color.Transparent
    val ink = if (band.isPlaced) AppTheme.Palette.bandLabelInk(token) else AppTheme.Palette.textPrimary
    BandSlab(text = text, fill = fill, ink = ink, style = style, modifier = modifier, shrinksToFit = true)
}
