/*
 * Shows an alert in a Compose Dialog: AppAlert supplies the window and dismissal, and AppAlertCard
 * draws the title, message and buttons. One button list drives both, so a Cancel-role button is
 * drawn last and, by default, is also what a dismissal runs.
 */
package app.zenmerex.android.ui.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.window.Dialog

/**
 * A themed dialog that hosts an [AppAlertCard]. Dismissing it runs the first cancel button's action.
 */
@Composable
public fun AppAlert(
    title: String,
    message: String?,
    buttons: List<AlertButton>,
    onDismiss: () -> Unit = {
        buttons.firstOrNull { button -> button.role == AlertButton.Role.Cancel }?.action?.invoke()
    },
) {
    // The Dialog stays up while it is composed; a back press or outside tap only calls onDismiss.
    // With no Cancel button, the default onDismiss does nothing.
    Dialog(onDismissRequest = onDismiss) {
        SheetBarInk()
        AppAlertCard(title, message, buttons)
    }
}

/**
 * The card chrome shown by [AppAlert]: a title, an optional message and one button per [AlertButton].
 */
@Composable
internal fun AppAlertCard(title: String, message: String?, buttons: List<AlertButton>, modifier: Modifier = Modifier) {
    // Cancel buttons sit at the bottom.
    val ordered = buttons.filter { button -> button.role != AlertButton.Role.Cancel } +
        buttons.filter { button -> button.role == AlertButton.Role.Cancel }
    Column(
        modifier
            .widthIn(max = AppTheme.Control.alertWidth)
            .clip(AppTheme.Shape.continuous(AppTheme.Radius.card))
            .background(AppTheme.Palette.surfaceOpaque)
            .padding(AppTheme.Spacing.md),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        AppText(title, style = AppTheme.Typography.headline)
        // An empty message is skipped the same way as null, so no blank text row is drawn.
        if (!message.isNullOrEmpty()) {
            AppText(message, style = AppTheme.Typography.subheadline, color = AppTheme.Palette.textSecondary)
        }
        // Buttons run in the reordered sequence: [Cancel A, Default B, Destructive C] becomes [B,
        // C, A].
        ordered.forEach { button ->
            AppButton(
                text = button.title,
                onClick = button.action,
                variant = when (button.role) {
                    // The when is used as a value, so every role needs a branch here.
                    AlertButton.Role.Destructive -> ButtonVariant.Danger
                    AlertButton.Role.Cancel -> ButtonVariant.Ghost
                    AlertButton.Role.Default -> ButtonVariant.Secondary
                },
                fullWidth = true,
            )
        }
    }
}
