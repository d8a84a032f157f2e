package app.zenmerex.android.ui.history

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.ButtonVariant

/**
 * Upper bound only; the alert can be narrower on small windows.
 */
private val ALERT_WIDTH: Dp = 320.dp

@Composable
fun ExportFailedAlert(message: String, onDismiss: () -> Unit) {
    // Back presses and outside taps call the same onDismiss as OK, so callers handle one dismissal
    // path.
    Dialog(onDismissRequest = onDismiss) {
        // Clip precedes background so the fill takes the rounded shape; padding follows it so the
        // inset stays inside the filled area.
        Column(
            modifier = Modifier
                .widthIn(max = ALERT_WIDTH)
                .clip(AppTheme.Shape.continuous(AppTheme.Radius.card))
                .background(AppTheme.Palette.surfaceOpaque)
                .padding(AppTheme.Spacing.md),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
            horizontalAlignment = Alignment.Start,
        ) {
            AppText("Export failed", style = AppTheme.Typography.headline)
            AppText(message, style = AppTheme.Typography.subheadline, color = AppTheme.Palette.textSecondary)
            AppButton("OK", onClick = onDismiss, variant = ButtonVariant.Secondary)
        }
    }
}
