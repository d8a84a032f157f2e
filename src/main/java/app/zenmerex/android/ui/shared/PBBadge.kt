package app.zenmerex.android.ui.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight

/**
 * The personal-best treatment: a small "PB" chip for fact rows that carry a
 * stored personal best. The chip is a pill washed with the primary text
 * colour at the fact-wash alpha, with the label in that same ink.
 */
@Composable
fun PBBadge(
    text: String = "PB",
    modifier: Modifier = Modifier,
) {
    val ink = AppTheme.Palette.textPrimary
    // Modifier order matters: clip runs before background so the wash stays inside the pill, and
    // padding comes after background so the wash also covers the insets around the label.
    AppText(
        text = text,
        style = AppTheme.Typography.caption2.copy(fontWeight = FontWeight.ExtraBold),
        color = ink,
        maxLines = 1,
        softWrap = false,
        modifier =
            modifier
                .clip(AppTheme.Shape.continuous(AppTheme.Radius.pill))
                .background(ink.copy(alpha = AppTheme.Control.factWash))
                .padding(horizontal = AppTheme.Control.chipInsetH, vertical = AppTheme.Control.chipInsetVTall),
    )
}
