package app.zenmerex.android.ui.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.composables.icons.lucide.Check
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Minus

/**
 * A small circle marker showing a step number or a status. [Filled] = a disc in the tint
 * showing the number; [Outline] = a half-transparent ring in the tint showing the number;
 * [Done] = an ink disc with a check; [Skipped] = a muted ring with a dash.
 */
@Composable
fun NumberBadge(
    number: Int,
    /** Colour of the disc or ring for the [Filled]/[Outline] styles. */
    tint: Color,
    modifier: Modifier = Modifier,
    style: NumberBadgeStyle = NumberBadgeStyle.Filled,
    size: Dp = AppTheme.Control.numberBadge,
) {
    // Filled and Done clip before filling so the background is a disc. The ring styles only need
    // the shape passed to border.
    val surface = when (style) {
        NumberBadgeStyle.Filled -> Modifier.clip(CircleShape).background(tint)
        // Alpha is halved relative to the tint's own value, so a tint at alpha 0.8 gives a ring at
        // 0.4.
        NumberBadgeStyle.Outline ->
            Modifier.border(AppTheme.Control.numberBadgeRing, tint.copy(alpha = tint.alpha * 0.5f), CircleShape)
        NumberBadgeStyle.Done ->
            Modifier.clip(CircleShape).background(AppTheme.Palette.ink)
        NumberBadgeStyle.Skipped -> {
            val ring = AppTheme.Palette.textSecondary
            Modifier.border(
                AppTheme.Control.numberBadgeRing,
                ring.copy(alpha = ring.alpha * 0.5f),
                CircleShape,
            )
        }
    }
    // The caller's modifier comes first, then the fixed size, so the disc or ring is drawn at
    // exactly size.
    Box(
        modifier = modifier.size(size).then(surface),
        contentAlignment = Alignment.Center,
    ) {
        // The Filled number is always white, whatever the tint. Done and Skipped ignore both
        // number and tint.
        when (style) {
            NumberBadgeStyle.Filled ->
                AppText(
                    number.toString(),
                    style = AppTheme.Typography.metricLabel,
                    color = Color.White,
                )
            NumberBadgeStyle.Outline ->
                AppText(
                    number.toString(),
                    style = AppTheme.Typography.metricLabel,
                    color = AppTheme.Palette.textSecondary,
                )
            NumberBadgeStyle.Done ->
                AppIcon(Lucide.Check, null, tint = AppTheme.Palette.onInk, font = AppTheme.Typography.metricLabel)
            NumberBadgeStyle.Skipped ->
                AppIcon(Lucide.Minus, null, tint = AppTheme.Palette.textSecondary, font = AppTheme.Typography.metricLabel)
        }
    }
}
