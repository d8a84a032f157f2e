package app.zenmerex.android.ui.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * A workout sheet row:
 * - A glyph in a fixed-width slot, so labels line up across rows.
 * - One title that takes the remaining width.
 * - An optional trailing disclosure chevron.
 *
 * It wraps existing icon and text primitives so font scale grows text and icons
 * together.
 */
@Composable
fun WorkoutActionRowLabel(
    title: String,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    /// Destructive rows use the error colour for text and icon.
    destructive: Boolean = false,
    /// Shows the trailing disclosure chevron.
    showsChevron: Boolean = false,
    /// Open state passed to the disclosure chevron.
    isOpen: Boolean = false
) {
    // Glyph and title share one colour, so destructive rows tint both.
    val ink = if (destructive) AppTheme.Palette.error else AppTheme.Palette.textPrimary

    // A minimum height, not a fixed one, keeps the tap target while scaled text can make the row
    // taller.
    Row(
        modifier
            .defaultMinSize(minHeight = AppTheme.ControlHeight.tap)
            .padding(vertical = AppTheme.Spacing.micro),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically
    ) {
        ActionGlyph(icon, tint = ink)
        // Weight 1 gives the title all width the glyph and chevron leave, keeping the chevron at
        // the trailing edge.
        AppText(title, Modifier.weight(1f), AppTheme.Typography.body, ink)
        if (showsChevron)
            DisclosureChevron(
                isOpen,
                font = AppTheme.Typography.caption.copy(fontWeight = FontWeight.Bold)
            )
    }
}

/**
 * Draws an icon, sized to the body text style, centred in a slot whose width is
 * the theme's icon slot multiplied by the font scale, so the slot grows with the
 * adjacent text.
 *
 * A null tint leaves the icon colour unspecified.
 */
@Composable
fun ActionGlyph(
    icon: ImageVector,
    modifier: Modifier = Modifier,
    tint: Color? = null,
) {
    val fontScale = LocalDensity.current.fontScale
    // Slot width is the theme icon slot times font scale, e.g. a 24dp slot at font scale 1.5 gives
    // 36dp, so glyphs line up with the larger text.
    Box(
        modifier
            .width((AppTheme.Control.iconSlot.value * fontScale).dp),
        contentAlignment = Alignment.Center
    ) {
        AppIcon(icon, null, tint = tint ?: Color.Unspecified, font = AppTheme.Typography.body)
    }
}
