package app.zenmerex.android.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import app.zenmerex.android.ui.shared.AppPress
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppToggle
import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.MenuDivider
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.appPress
import app.zenmerex.android.ui.shared.menuRow
import com.composables.icons.lucide.Info
import com.composables.icons.lucide.Lucide

// The diagnostics row with its toggle, and the send-now action shown while
// diagnostics are on.
@Composable
private fun DiagnosticsBlock(
    state: SettingsState,
    actions: SettingsActions,
    onExplain: () -> Unit,
) {
    Row(
        Modifier.menuRow(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight lets the text take the leftover width so the toggle keeps its natural size at the
        // row's end.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AppText("Send diagnostics", style = AppTheme.Typography.subheadline)
                AppIcon(
                    Lucide.Info,
                    "What diagnostics sends",
                    Modifier
                        .padding(start = AppTheme.Spacing.micro)
                        .appPress(AppPress.Tile, onClick = onExplain),
                    AppTheme.Palette.textSecondary,
                    AppTheme.Typography.footnote,
                )
            }
            AppText(
                "The app's log of your erg link · kept 30 days",
                style = AppTheme.Typography.caption,
                color = AppTheme.Palette.textSecondary,
            )
        }
        AppToggle(
            value = state.diagnosticsEnabled,
            onValueChange = actions::setDiagnosticsEnabled,
            modifier = Modifier.semantics {
                contentDescription = "Send diagnostics"
            },
        )
    }
    // This row is only composed while diagnostics are on, so switching off also hides the status
    // and any error line.
    if (state.diagnosticsEnabled) {
        MenuDivider()
        Row(
            Modifier.menuRow(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline)) {
                AppText(state.diagnosticsStatusLine, style = AppTheme.Typography.caption, color = AppTheme.Palette.textSecondary)
                // The error line appears only when an error is present.
                state.diagnosticsError?.let {
                    AppText(it, style = AppTheme.Typography.caption, color = AppTheme.Palette.error)
                }
            }
            // This row has no spacedBy arrangement, so the gap before the action is set
            // explicitly.
            Spacer(Modifier.width(AppTheme.Spacing.sm))
            // Send now is dimmed and its press disabled together whenever nothing is queued (zero
            // or less), so it never looks tappable while doing nothing.
            val canSend = state.diagnosticsQueued > 0
            AppText(
                "Send now",
                style = AppTheme.Typography.subheadline,
                color = AppTheme.Palette.accent,
                modifier = Modifier
                    .alpha(if (canSend) 1f else AppTheme.Control.disabledOpacity)
                    .appPress(AppPress.Tile, enabled = canSend, onClick = actions::sendDiagnosticsNow),
            )
        }
    }
}
