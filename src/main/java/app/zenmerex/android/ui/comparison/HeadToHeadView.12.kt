package app.zenmerex.android.ui.comparison

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import app.zenmerex.android.domain.LiveFormat
import app.zenmerex.android.domain.PaceMath
import app.zenmerex.android.domain.Rounding
import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import com.composables.icons.lucide.Heart
import com.composables.icons.lucide.Lucide

// ——— cells & figures ————————————————————————————————————————————————————————

private fun boundaryLabel(value: Double, axis: String): String =
    if (axis == "distance") Rounding.halfAwayFromZeroToInt(value).toString()
    else LiveFormat.hms(value)

/**
 * Returns null when the selected metric is missing, even if the other one is present. It never
 * falls back to the other metric.
 */
private fun HeadToHeadModel.primaryString(
    pace: Double?,
    watts: Int?,
): String? =
    if (primary == HeadToHeadPrimary.Pace) pace?.let(PaceMath::formatTenths)
    else watts?.toString()

@Composable
private fun RowScope.Trail(content: @Composable () -> Unit) {
    // The weight takes all leftover row width, so the content sits against the row's end.
    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) { content() }
}

@Composable
private fun HeadCell(text: String, style: TextStyle, align: TextAlign) {
    // Filling the width lets the alignment apply across the whole cell, not just the text's own
    // width.
    HeartOrText(text, style = style, color = AppTheme.Palette.textSecondary, align = align,
        modifier = Modifier.fillMaxWidth())
}

/**
 * Shows the heart icon in place of a "♥" figure, aligned like the text would be;
 * any other value is drawn as single-line text.
 */
@Composable
fun HeartOrText(
    text: String,
    style: TextStyle,
    color: Color,
    align: TextAlign,
    modifier: Modifier = Modifier,
) {
    // Only the exact one-character string becomes the icon; any padded or combined text is drawn
    // as text.
    if (text == "♥") {
        val alignment = when {
            // End and Right both pin the icon to the end. Start, Left, Justify and any other value
            // fall through to the start.
            align == TextAlign.End || align == TextAlign.Right -> Alignment.CenterEnd
            align == TextAlign.Center -> Alignment.Center
            else -> Alignment.CenterStart
        }
        Box(modifier = modifier, contentAlignment = alignment) {
            AppIcon(
                Lucide.Heart, contentDescription = "heart rate",
                color = color, style = style, centered = true,
            )
        }
    } else {
        AppText(text, color = color, style = style, maxLines = 1, align = align, softWrap = false, modifier = modifier)
    }
}

@Composable
private fun Figure(text: String, style: TextStyle) {
    AppText(text, style = style, maxLines = 1, softWrap = false, minScaleFactor = 0.6f)
}
