package app.zenmerex.android.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.InitialsAvatar
import app.zenmerex.android.ui.shared.appListBand

// Top section of the settings screen: the sign-in pitch or identity header,
// the benchmark tile and the last error, if any.
@Composable
private fun YouHeader(
    state: SettingsState,
    actions: SettingsActions,
    onEditName: () -> Unit,
    onEdit5k: () -> Unit,
) {
    // Modifier order matters: the bottom padding lies outside the band, spacing it from what
    // follows, while the last padding insets the content within the band.
    Column(
        Modifier
            .padding(bottom = AppTheme.Spacing.sm)
            .appListBand()
            .padding(AppTheme.Spacing.md),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
    ) {
        if (state.loginEnabled) {
            when (state.connection) {
                // Syncing shows the same identity header as signed in, so the header stays put
                // during a sync.
                ConnectionStatus.SignedOut -> SignedOutPitch(state, actions)
                is ConnectionStatus.SignedIn, ConnectionStatus.Syncing -> IdentityHeader(state, onEditName)
            }
        } else {
            // Logbook sync is disabled: a neutral note takes the sync cards' place.
            AppText(
                "Concept2 Logbook sync is coming soon. Your workouts are saved on this device in the meantime.",
                style = AppTheme.Typography.subheadline,
                color = AppTheme.Palette.textSecondary,
            )
        }
        // The tile and any error show whether or not login is enabled.
        BenchmarkTile(state, onEdit5k)
        state.lastError?.let { message ->
            AppText(message, style = AppTheme.Typography.caption, color = AppTheme.Palette.error)
        }
    }
}

@Composable
private fun IdentityHeader(state: SettingsState, onEditName: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onEditName),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        InitialsAvatar(name = state.shownAccountName, emphasized = true)
        // Weight 1 gives the text column all leftover width, pushing the status badge to the row's
        // end.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline)) {
            AppText(state.shownAccountName, style = AppTheme.Typography.headline, color = AppTheme.Palette.textPrimary)
            // The email line is omitted when there is no account or no email.
            state.account?.email?.let {
                AppText(it, style = AppTheme.Typography.caption, color = AppTheme.Palette.textSecondary)
            }
        }
        StatusBadge(state.connection)
    }
}
