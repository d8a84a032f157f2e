package app.zenmerex.android.ui.library

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import app.zenmerex.android.ui.shared.AppTheme
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * A centred delta bar: positive fills right of centre, negative fills left. No bar is drawn
 * when [value] is null or zero.
 */
@Composable
private fun DeltaBar(value: Int?, widest: Double, modifier: Modifier) {
    val color = barColor(value).copy(alpha = 0.70f)
    val center = AppTheme.Palette.ink.copy(alpha = 0.18f)   // centre hairline
    val hairline = AppTheme.Spacing.hairline
    val radius = AppTheme.Bar.segmentRadius
    val trackHeight = AppTheme.Control.repBarTrack
    val barHeight = AppTheme.Control.repBarHeight
    Box(
        modifier = modifier.height(trackHeight).drawWithContent {
            val mid = size.width / 2f
            drawRect(center, topLeft = Offset(mid, 0f), size = Size(hairline.toPx(), size.height))
            if (value != null && value != 0) {
                // the widest delta spans this share of one half
                val maxHalf = mid * AppTheme.Control.repBarFullShare
                // Flooring at 1 keeps the division defined when widest is zero or fractional.
                val denom = max(widest, 1.0)
                // Width grows linearly with the delta and is capped at maxHalf; with maxHalf 100
                // and widest 40, a value of 10 gives 25.
                val w = min(maxHalf, (maxHalf * abs(value).toDouble() / denom).toFloat())
                val h = barHeight.toPx()
                // Negative bars end at centre and positive bars start there, so both grow outward.
                val x = if (value > 0) mid else mid - w
                drawRoundRect(
                    color = color,
                    topLeft = Offset(x, (size.height - h) / 2f),
                    size = Size(w, h),
                    cornerRadius = CornerRadius(radius.toPx())
                )
            }
        }
    )
}

@Composable
private fun barColor(value: Int?): Color = when {
    value == null || value == 0 -> AppTheme.Palette.inkFaint      // no delta: neutral tone
    value > 0 -> AppTheme.Palette.compareThis                     // this > that
    else -> AppTheme.Palette.danger                               // this < that
}

/**
 * Zero reads "+0"; negatives use the typographic minus sign rather than a hyphen.
 */
fun signed(value: Int) = if (value >= 0) "+$value" else "−${abs(value)}"
