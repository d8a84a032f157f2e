package app.zenmerex.android.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.zenmerex.android.ui.shared.AppPress
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.MenuDivider
import app.zenmerex.android.ui.shared.SettingAccessory
import app.zenmerex.android.ui.shared.SettingRow
import app.zenmerex.android.ui.shared.appPress
import app.zenmerex.android.ui.shared.menuRow

/**
 * Confirming withdrawal is left to the caller via onAskWithdraw; this row never withdraws
 * directly.
 */
@Composable
private fun HRConsentRow(state: SettingsState, actions: SettingsActions, onAskWithdraw: () -> Unit) {
    val consented = state.hrConsented
    Column(modifier = Modifier.menuRow(), verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs)) {
        // Disabled while a consent change is being recorded and until current consent is known, so
        // a second tap cannot start another change or act on an unknown state.
        ToggleRow(
            label = "Heart-rate data",
            detail = if (consented) "Stored with your agreement · turning off deletes it"
            else "Health data · stored only if you allow it",
            checked = consented,
            // Granting is immediate; withdrawing asks for confirmation first.
            onCheckedChange = { if (it) actions.grantHRConsent() else onAskWithdraw() },
            enabled = !state.recordingHRConsent && state.hrConsentIsKnown,
        )
        // Re-sync and its note appear only while consent is on.
        if (consented) {
            AppText(
                "Re-sync heart rate rowed before you allowed it",
                style = AppTheme.Typography.caption,
                color = AppTheme.Palette.accent,
                modifier = Modifier
                    .fillMaxWidth()
                    .appPress(AppPress.Tile, onClick = actions::resyncHeartRate),
            )
            // A null note shows nothing.
            state.hrResyncNote?.let {
                AppText(it, style = AppTheme.Typography.caption, color = AppTheme.Palette.textSecondary)
            }
        }
    }
}

@Composable
private fun AboutBlock(actions: SettingsActions) {
    SettingRow(
        "Privacy Policy", trailingAccessory = SettingAccessory.External,
        onClick = { actions.openLegal("/privacy") },
    )
    // Dividers sit only between rows, never after the last.
    MenuDivider()
    SettingRow(
        "Terms of Service", trailingAccessory = SettingAccessory.External,
        onClick = { actions.openLegal("/terms") },
    )
    MenuDivider()
    SettingRow(
        "Support", trailingAccessory = SettingAccessory.External,
        onClick = { actions.openLegal("/support") },
    )
}
