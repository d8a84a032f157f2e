package app.zenmerex.android.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.ButtonVariant
import app.zenmerex.android.ui.shared.MenuDivider
import app.zenmerex.android.ui.shared.SettingAccessory
import app.zenmerex.android.ui.shared.SettingRow
import app.zenmerex.android.ui.shared.menuRow
import com.composables.icons.lucide.Compass
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Send
import com.composables.icons.lucide.UserRoundCheck

// MARK: - Signed out

@Composable
private fun SignedOutPitch(state: SettingsState, actions: SettingsActions) {
    Column(
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.microPlus),
    ) {
        AppText(
            "Back up your sessions and get cross-device history, leaderboards and clubs.",
            style = AppTheme.Typography.subheadline,
            color = AppTheme.Palette.textSecondary,
        )
        AppText(
            "An ZenmeRex account is just an email address and a mailed code — no password. Your workouts keep saving on this device either way.",
            style = AppTheme.Typography.caption,
            color = AppTheme.Palette.textSecondary,
        )
    }

    // Sits outside the Column, so its spacing comes from the caller's layout rather than
    // microPlus.
    LabelledButton(
        title = "Sign in",
        glyph = Lucide.UserRoundCheck,
        variant = ButtonVariant.Secondary,
        enabled = !state.isAuthenticating,
        onClick = actions::signIn,
    )
}

// MARK: - Status badge

@Composable
private fun StatusBadge(connection: ConnectionStatus) {
    // The when has no else branch, so adding a ConnectionStatus case stops this compiling until it
    // gets a label and colour here.
    val (label, color) = when (connection) {
        is ConnectionStatus.SignedIn -> "● Signed in" to AppTheme.Palette.live
        ConnectionStatus.Syncing -> "● Syncing" to AppTheme.Palette.warning
        ConnectionStatus.SignedOut -> "○ Signed out" to AppTheme.Palette.textSecondary
    }
    AppText(label, style = AppTheme.Typography.caption.copy(fontWeight = FontWeight.SemiBold), color = color)
}

// MARK: - Connection block

@Composable
private fun ConnectionLockedRow() {
    SettingRow(
        title = "Concept2 Logbook",
        value = "Needs an ZenmeRex account first",
        detail = "Sends finished sessions to your Logbook, and Concept2 forwards them on to Garmin Connect and Strava.",
        accessory = SettingAccessory.None,
        modifier = Modifier.alpha(0.6f),
    )
}

@Composable
private fun DashboardRow(actions: SettingsActions) {
    SettingRow(
        title = "Web dashboard",
        accessory = SettingAccessory.External,
        glyph = Lucide.Compass,
        onClick = actions::openDashboard,
    )
}

@Composable
private fun ConnectionBlock(
    state: SettingsState,
    actions: SettingsActions,
    onAskDisconnect: () -> Unit,
) {
    LogbookRow(state, actions, onAskDisconnect)

    MenuDivider()

    SettingRow(
        title = "Send sessions to training platforms",
        value = state.connectionGuide.status,
        valueColor = if (state.connectionGuide.isComplete) {
            AppTheme.Palette.success
        } else {
            AppTheme.Palette.error
        },
        glyph = Lucide.Send,
        onClick = actions::openConnectionGuide,
    )

    // With no lastError, nothing is drawn and the block ends at the guide row.
    state.lastError?.let { message ->
        AppText(message, style = AppTheme.Typography.caption, color = AppTheme.Palette.error, modifier = Modifier.menuRow())
    }
}
