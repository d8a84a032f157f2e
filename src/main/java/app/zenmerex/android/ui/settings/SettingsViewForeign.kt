/*
 * Builds the settings screen as one column of sections, then draws its dialogs from a few
 * remembered local flags. The section callbacks only set those flags. Each dialog reads its flag,
 * runs the chosen action through `actions` and resets the flag. Actions that need confirmation are
 * stored as a `PendingConfirm` that pairs a feature with a lambda, so one confirmation dialog
 * serves both heart-rate withdrawal and environment switching.
 */
package app.zenmerex.android.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.appSectionBody

@Composable
fun SettingsView(state: SettingsState, actions: SettingsActions, onOpenAppleHealth: () -> Unit, onOpenOuraSettings: () -> Unit, onOpenWhoopSettings: () -> Unit, onOpenGarminSettings: () -> Unit, onOpenOpponent: (String) -> Unit, rivalryContent: (@Composable ColumnScope.() -> Unit)?) {
    // Editor, confirmation and info-dialog state for this screen.
    var editingName by remember { mutableStateOf(false) }
    var editing5k by remember { mutableStateOf(false) }
    // Holds at most one pending confirmation, and a new request replaces any earlier one still
    // open.
    var confirming by remember { mutableStateOf<PendingConfirm?>(null) }
    var deleting by remember { mutableStateOf(false) }
    var infoTopic by remember { mutableStateOf<InfoTopic?>(null) }

    Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xl)) {
        ProfileHeader(state = state)

        homeSection(
            state, actions, onOpenAppleHealth, onOpenOuraSettings, onOpenWhoopSettings,
            onOpenGarminSettings, onOpenOpponent, rivalryContent,
        )
        // Gets only a setter, so this section can open the 5K editor, while the editor itself is
        // drawn further down in this function.
        fivekSection(
            state, actions, setEditing5k = { editing5k = it }, onOpenOpponent,
        )
        MenuSection(Ti.settingsAccount, I18n.t(Ti.settingsAccountSub)) {
            AccountRows(state = state, onEditName = { editingName = true })
        }
        MenuSection(Ti.settingsApp, I18n.t(Ti.settingsAppSub)) {
            AppBlock(
                state = state,
                actions = actions,
                onExplain = { infoTopic = InfoTopic.Diagnostics },
            )
        }
        MenuSection(Ti.settingsPrivacy, I18n.t(Ti.settingsPrivacySub)) {
            PrivacyBlock(
                state = state,
                actions = actions,
                onAskWithdrawHR = {
                    confirming = PendingConfirm(SettingsConfirmation.withdrawHeartRate, actions::withdrawHeartRate)
                },
                onExplain = { infoTopic = InfoTopic.Privacy },
            )
        }

        // Destructive account deletion, only after explicit confirmation.
        AppDestructiveButton(
            text = "Delete account", onClick = { deleting = true },
            enabled = state.accountDeletion !is DeleteState.Deleting,
        )
        AppText(entityText(state.accountDeletion), tone = AppTextTone.Caption)

        // Switching the backend environment asks for confirmation first.
        Section {
            DeveloperTools(
                state = state, actions = actions,
                onSwitchRealm = { target ->
                    confirming = PendingConfirm(SettingsConfirmation.switchRealm(target), { actions.switchEnvironment(target) })
                },
            )
        }
    }

    profileEditorDialogs(state, actions, editingName, { editingName = it })
    // `onDone` closes the editor and then calls `pushBenchmarks`. Dismissing closes it without
    // pushing.
    if (editing5k) {
        FiveKEditorDialog(
            state = state,
            actions = actions,
            onDone = {
                editing5k = false
                actions.pushBenchmarks()
            },
            onDismiss = { editing5k = false },
        )
    }

    // On confirm the state is cleared before `act()` runs, so the dialog goes away whatever the
    // action does. On dismiss the action is dropped.
    confirming?.let { pending ->
        FxConfirmationDialog(
            feature = pending.feature,
            onConfirm = {
                confirming = null
                pending.act()
            },
            onDismiss = { confirming = null },
        )
    }
    if (deleting) {
        // Both outcomes clear `deleting` first. Only confirming calls `deleteAccount`, and the
        // countdown length comes from `actions`.
        DeleteAccountDialog(
            countdownSeconds = actions.deleteCountdownSeconds,
            onConfirm = { deleting = false; actions.deleteAccount() },
            onDismiss = { deleting = false },
        )
    }
    // Both the outside dismiss request and the OK button clear `infoTopic`, which closes the
    // window.
    infoTopic?.let { topic ->
        Dialog(onDismissRequest = { infoTopic = null }) {
            AppPanel {
                AppSectionHeader(title = topic.title)
                // The topic body is rendered as Markdown, not as plain text.
                WebMarkdownText(source = topic.body)
                AppButton(text = "OK", onClick = { infoTopic = null })
            }
        }
    }
}
