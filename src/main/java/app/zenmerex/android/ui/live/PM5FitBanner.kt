/*
 * Draws a warning banner that shows a reason text with a dismiss button, or nothing at all when
 * the reason is null. The caller owns visibility: tapping dismiss only calls onDismiss, so the
 * banner goes away when the caller later passes null.
 */
package app.zenmerex.android.ui.live

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.TriangleAlert
import com.composables.icons.lucide.X

/**
 * Alpha levels applied to the warning color, so the border (0.4) reads stronger than the tinted
 * fill (0.15).
 */
private const val BANNER_EDGE = 0.4f
private const val BANNER_FILL = 0.15f

@Composable
fun PM5FitBanner(reason: String?, onDismiss: () -> Unit, modifier: Modifier = Modifier) {
    // A null reason means no warning, so the composable returns early and takes no space.
    if (reason == null) return
    val warning = AppTheme.Palette.warning
    val shape = AppTheme.Shape.continuous(AppTheme.Radius.chip)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(warning.copy(alpha = BANNER_FILL), shape)
            .border(AppTheme.Spacing.hairline, warning.copy(alpha = BANNER_EDGE), shape)
            .padding(horizontal = AppTheme.Spacing.sm, vertical = AppTheme.Spacing.xsPlus),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative, with a null description, because the text beside it carries the
        // message.
        AppIcon(
            Lucide.TriangleAlert,
            contentDescription = null,
            tint = warning,
            font = AppTheme.Typography.body,
        )
        // A weight of 1f gives the text all leftover width, which keeps the dismiss control pinned
        // to the trailing edge.
        AppText(
            text = reason,
            style = AppTheme.Typography.footnote,
            color = AppTheme.Palette.textPrimary,
            modifier = Modifier.weight(1f),
        )
        // The fixed tap-sized box gives a larger hit target than the small icon. A null indication
        // shows no press feedback, and the Button role still announces it as actionable.
        Box(
            modifier = Modifier
                .size(width = AppTheme.ControlHeight.tap, height = AppTheme.ControlHeight.sm)
                .clickable(
                    interactionSource = null,
                    indication = null,
                    role = Role.Button,
                    onClick = onDismiss,
                ),
            contentAlignment = Alignment.Center,
        ) {
            AppIcon(
                Lucide.X,
                tint = AppTheme.Palette.textSecondary,
                contentDescription = "Dismiss",
                font = AppTheme.Typography.caption.copy(fontWeight = FontWeight.SemiBold),
            )
        }
    }
}
