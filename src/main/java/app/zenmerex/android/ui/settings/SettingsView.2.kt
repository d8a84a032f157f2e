package app.zenmerex.android.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import app.zenmerex.android.sync.AppEnvironment
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.MenuSection
import app.zenmerex.android.ui.shared.SectionBand
import app.zenmerex.android.ui.shared.StatusBanner
import app.zenmerex.android.ui.shared.StatusTone
import app.zenmerex.android.ui.shared.appGround
import com.composables.icons.lucide.FlaskConical
import com.composables.icons.lucide.Lucide

enum class SettingsPage { Settings, You }

/**
 * Renders either the "You" page or the full settings menu, plus any open sheet or dialog. The
 * default `actions` compiles only because every `SettingsActions` member has a default body.
 */
@Composable
fun SettingsView(
    state: SettingsState,
    modifier: Modifier = Modifier,
    actions: SettingsActions = object : SettingsActions {},
    page: SettingsPage? = SettingsPage.Settings,
    youBoards: @Composable () -> Unit = {},
) {
    // Sheet and dialog flags use plain `remember`, so they reset on configuration change or when
    // this composable leaves composition. Only one confirmation can be pending at a time.
    var editingName by remember { mutableStateOf(false) }
    var editing5k by remember { mutableStateOf(false) }
    var confirming by remember { mutableStateOf<PendingConfirm?>(null) }
    var deleting by remember { mutableStateOf(false) }
    var infoTopic by remember { mutableStateOf<InfoTopic?>(null) }

    Column(
        modifier
            .fillMaxSize()
            .appGround()
            .verticalScroll(rememberScrollState()),
    ) {
        // A null page falls through to the Settings branch, as does `SettingsPage.Settings`.
        if (page == SettingsPage.You) {
            YouHeader(
                state, actions,
                onEditName = { editingName = true },
                onEdit5k = { editing5k = true },
            )
            youBoards()
        } else {
            if (state.isNonProductionBuild()) {
                // The banner text depends on the environment. A test build can still target
                // Production, and that case gets the stronger warning.
                StatusBanner(
                    StatusTone.Working,
                    if (state.environment == AppEnvironment.Production)
                        "Test build, pointed at PRODUCTION — results go to your real database and Logbook."
                    else
                        "Test build — results go to the dev Logbook, not your real one.",
                    modifier = Modifier
                        .padding(horizontal = AppTheme.Spacing.md)
                        .padding(bottom = AppTheme.Spacing.sm),
                    icon = Lucide.FlaskConical,
                )
            }

    // Account
    if (state.isSignedIn) {
        MenuSection("Account") {
            AccountHeaderRow(state, onEditName = { editingName = true })
        }
    }

    // Connection
    MenuSection("Connection") {
        if (state.isSignedIn) {
            // Disconnect is not run directly. It goes through `ConfirmDialog` and runs only when
            // the user confirms.
            ConnectionBlock(state, actions, onDisconnect = {
                confirming = PendingConfirm(SettingsConfirmation.disconnectLogbook) { actions.disconnectLogbook() }
            })
        } else ConnectionLockedRow()
    }

    // Dashboard
    if (state.isSignedIn) {
        MenuSection(modifier = Modifier.padding(top = AppTheme.Control.menuHeadTop)) {
            DashboardRow(actions)
        }
    }

    // App
    MenuSection("App") {
        AppBlock(state, actions, onUnits = { infoTopic = InfoTopic.Units }, onAverage = { infoTopic = InfoTopic.WattsAverage }, onScreenAwake = { infoTopic = InfoTopic.ScreenAwake })
    }

    // Rowing
    MenuSection("Rowing") {
        RowingBlock(state, actions)
    }

    // Privacy
    if (state.isSignedIn) {
        MenuSection("Privacy") {
            PrivacyBlock(state, actions,
                onHeartRate = { infoTopic = InfoTopic.HeartRate },
                onConfirm = { confirming = it },
            )
        }
    }

    // About
    MenuSection("About") {
        AboutBlock(actions)
    }

    // Foot — Sign Out, then Delete Account.
    if (state.isSignedIn) FootActions(
        deletingAccount = state.deletingAccount,
        onSignOut = {
            confirming = PendingConfirm(SettingsConfirmation.signOut(state.signOutWarning)) { actions.signOut() }
        },
        onDeleteAccount = { deleting = true },
    )

    // Demo — reviewers only.
    if (state.isReviewer) {
        SectionBand("Demo")
        Section { DemoBlock(state, actions) }
    }

    // Developer — only when developer tools are shown.
    if (state.showsDeveloperTools) {
        SectionBand("Developer")
        Section { DeveloperBlock(state, actions) { confirming = it } }
    }
        }
        // Bottom padding shared by both pages, kept outside the page branch.
        Spacer(Modifier.height(AppTheme.Spacing.lg))
    }

    // ── Sheets & dialogs ──────────────────────────────────────────────────
    if (editingName) DisplayNameSheet(
        initial = state.account?.displayName ?: "",
        concept2Name = state.concept2Name, username = state.account?.username,
        accountLoaded = state.accountLoaded,
        onDismiss = { editingName = false }, onSave = { actions.setDisplayName(it) },
    )

    if (editing5k) BenchmarkSheet(
        state = state, onDismiss = { editing5k = false },
        onSetErgType = actions::setCurrentErgType, onSetBenchmark = actions::setBenchmark,
    )

    // While this sheet is open, it shows `errorMessage` itself, and the error alert below stays
    // hidden.
    if (deleting) DeleteAccountSheet(
        accountEmail = state.account?.email, deleting = state.deletingAccount,
        errorMessage = state.errorMessage,
        onDismiss = { deleting = false },
        onDelete = { confirm -> actions.deleteAccount(confirm) },
    )

    // Dismissing the info sheet clears the topic. Setting a new topic replaces the open one.
    infoTopic?.let { topic ->
        InfoSheet(topic, hrConsented = state.hrConsented) { infoTopic = null }
    }

    confirming?.let { confirm ->
        ConfirmDialog(confirm.confirmation, { confirming = null }) {
            // Clear the dialog before running the action, so an action that opens another
            // confirmation is not overwritten, and the dialog closes even if the action throws.
            // The action was already captured in `confirm`.
            confirming = null
            confirm.action()
        }
    }

    // Surface an error as an alert. Suppressed while the delete-account sheet is up,
    // since that sheet shows the error itself.
    state.errorMessage?.takeIf { !deleting }?.let { message ->
        ConfirmDialog(
            SettingsConfirmation.errorAlert(message),
            onConfirm = actions::clearError,
            onDismiss = actions::clearError,
        )
    }
}

// ─── Confirmations ────────────────────────────────────────────────────────

internal data class PendingConfirm(val confirmation: SettingsConfirmation, val action: () -> Unit)
