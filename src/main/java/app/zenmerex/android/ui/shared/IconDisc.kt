package app.zenmerex.android.ui.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp

/**
 * Round tinted backdrop behind a single glyph.
 */
@Composable
fun IconDisc(
    icon: ImageVector,
    modifier: Modifier = Modifier,
    tint: Color = AppTheme.Palette.textPrimary,
    size: Dp = AppTheme.Control.iconDisc,
    backgroundOpacity: Float = AppTheme.Control.iconDiscWash,
    /// Full override of the wash colour. Must carry its own alpha —
    /// backgroundOpacity is not applied to it.
    background: Color? = null,
    /// Icon text style; null falls back to body.
    iconFont: TextStyle? = null,
    /// Full override of the glyph colour; null uses tint.
    iconColor: Color? = null,
    /// Draws the filled glyph variant.
    iconFilled: Boolean = false,
    /// Ink-vs-stroke — see AppIcon.
    iconInk: Float = AppTheme.Control.glyphInk,
) {
    // Circle, grown by system font scale so the disc keeps holding the icon.
    val fontScale = LocalDensity.current.fontScale
    // The clip comes before the background so the wash is drawn round. Size follows font scale:
    // 40dp at scale 1.3 gives 52dp. A tint with alpha 0.5 and opacity 0.2 gives a wash alpha of
    // 0.1.
    Box(
        modifier = modifier
            .size(size * fontScale)
            .clip(CircleShape)
            .background(
                background ?: tint.copy(alpha = tint.alpha * backgroundOpacity)
            ),
        contentAlignment = Alignment.Center,
    ) {
        // With a null description, accessibility services skip the glyph, so any label belongs on
        // the surrounding element.
        AppIcon(
            icon, contentDescription = null,
            tint = iconColor ?: tint,
            font = iconFont ?: AppTheme.Typography.body,
            filled = iconFilled,
            ink = iconInk,
        )
    }
}
