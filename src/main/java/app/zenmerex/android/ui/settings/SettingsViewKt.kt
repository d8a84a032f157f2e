package app.zenmerex.android.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.platform.LocalDensity
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.AppPress
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.ButtonVariant
import app.zenmerex.android.ui.shared.LocalInk
import app.zenmerex.android.ui.shared.MenuIconTile
import app.zenmerex.android.ui.shared.Spinner
import app.zenmerex.android.ui.shared.appPress
import app.zenmerex.android.ui.shared.buttonLabelStyle
import app.zenmerex.android.ui.shared.menuRow
import app.zenmerex.android.ui.shared.pointSize
import com.composables.icons.lucide.Link
import com.composables.icons.lucide.Lucide

@Composable
private fun LogbookRow(state: SettingsState, actions: SettingsActions, onAskDisconnect: () -> Unit) {
    if (!state.logbookConnected) {
        Column(
            modifier = Modifier
                .padding(vertical = AppTheme.Spacing.micro)
                .menuRow(),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
            horizontalAlignment = Alignment.Start,
        ) {
            AppText(
                text = "Connect your Concept2 Logbook and every session lands there automatically — and Concept2 forwards it on to Garmin Connect and Strava.",
                style = AppTheme.Typography.caption,
                color = AppTheme.Palette.textSecondary,
            )
            // Disabled while authenticating, so a second connect flow cannot start before the
            // first ends.
            AppButton(
                onClick = actions::connectLogbook,
                variant = ButtonVariant.Secondary,
                fullWidth = true,
                isEnabled = !state.isAuthenticating,
            ) {
                // The label style is read once so the spinner takes its size from the label text
                // and the button keeps the same height while authenticating.
                val labelStyle = buttonLabelStyle()
                if (state.isAuthenticating) {
                    Spinner(
                        color = LocalInk.current,
                        pointSize = labelStyle.pointSize(LocalDensity.current),
                    )
                } else {
                    AppIcon(Lucide.Link, contentDescription = null, style = labelStyle)
                    Spacer(Modifier.width(AppTheme.Spacing.xs))
                    AppText("Connect Concept2 Logbook", style = labelStyle)
                }
            }
            SyncNowRow(state, actions)
        }
        // Returning here keeps the connected layout from also being drawn for a disconnected
        // logbook.
        return
    }

    // The label row takes all leftover width, which pins the spinner and Sync now to the trailing
    // edge.
    Row(
        modifier = Modifier.menuRow(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
    ) {
        // Tapping the logbook label asks whether to disconnect.
        Row(
            modifier =
                Modifier.weight(1f).appPress(AppPress.Row, onClick = onAskDisconnect),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        ) {
            MenuIconTile(symbol = Lucide.Link)
            Column(
                verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline),
                horizontalAlignment = Alignment.Start,
            ) {
                AppText(text = "Concept2 Logbook", style = AppTheme.Typography.subheadline)
                AppText(
                    text = state.syncStatusLine,
                    style = AppTheme.Typography.caption,
                    color = AppTheme.Palette.textSecondary,
                )
            }
        }
        // The spinner shows only while the connection is Syncing. It is sized to the caption type
        // to match the status line beside it.
        if (state.connection is ConnectionStatus.Syncing) {
            Spinner(
                color = AppTheme.Palette.textSecondary,
                pointSize = AppTheme.Typography.caption.pointSize(LocalDensity.current),
            )
        }
        // Sync now is its own press target outside the weighted label row, so tapping it never
        // opens the disconnect prompt. The minimum height keeps the small caption text at a full
        // tap-height touch target.
        AppText(
            text = "Sync now",
            style = AppTheme.Typography.caption.copy(fontWeight = FontWeight.SemiBold),
            color = AppTheme.Palette.accent,
            modifier =
                Modifier
                    .appPress(AppPress.Tile, onClick = actions::syncNow)
                    .defaultMinSize(minHeight = AppTheme.ControlHeight.tap)
                    .wrapCenter(),
        )
    }
}
