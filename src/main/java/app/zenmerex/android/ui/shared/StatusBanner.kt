package app.zenmerex.android.ui.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

/**
 * The Ready/Working banner: a tinted full-width row at card radius carrying black content. [icon]
 * replaces the spinner with a glyph; the trailing spacer keeps the content at the start of the row.
 */
@Composable
fun StatusBanner(tone: StatusTone, text: String, modifier: Modifier = Modifier, icon: ImageVector? = null, iconFilled: Boolean = false) {
    // Exhaustive over StatusTone, so adding a tone fails to compile until it gets a tint here.
    val background = when (tone) {
        StatusTone.Ready -> AppTheme.Palette.bannerReady
        StatusTone.Working -> AppTheme.Palette.bannerWorking
    }
    // Content is black for every tone, so both banner tints must keep black text readable.
    val foreground = Color.Black
    val style = AppTheme.Typography.headline
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(AppTheme.Shape.continuous(AppTheme.Radius.card))
            .background(background)
            .padding(horizontal = AppTheme.Spacing.smPlus, vertical = AppTheme.Spacing.xsPlus),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An icon takes the spinner's place, so exactly one leading element precedes the text.
        if (icon != null) {
            AppIcon(icon, null, tint = foreground, font = style, filled = iconFilled)
        } else {
            // Spinner sized slightly below the text's point size
            Spinner(foreground, style.pointSize(LocalDensity.current) * 0.85f)
        }
        // Text, icon and spinner share one style, so the leading element scales with the text.
        AppText(text, style = style, color = foreground)
        Spacer(Modifier.weight(1f))
    }
}
