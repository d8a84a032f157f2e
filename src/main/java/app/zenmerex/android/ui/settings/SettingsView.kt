/*
 * Lays out two pages of the settings screen from one SettingsState. The You page shows an identity
 * or sign-in header, the 5 km benchmark tile and boards the caller passes in. The Settings page is
 * a run of menu sections, each present or absent by the sign-in, reviewer and developer flags.
 * Every change leaves through SettingsActions, and SettingsView itself only tracks which sheet,
 * info topic or confirmation is open. Disconnect, heart-rate withdrawal, sign-out and realm
 * switches are not called directly: a tap stores a PendingConfirm holding the dialog text and the
 * action as a lambda, and only the dialog's confirm runs it.
 */
package app.zenmerex.android.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.LiveFormat
import app.zenmerex.android.domain.MetricDisplay
import app.zenmerex.android.domain.PaceMath
import app.zenmerex.android.domain.PowerMath
import app.zenmerex.android.sync.AppEnvironment
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.AppPress
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppToggle
import app.zenmerex.android.ui.shared.AppearanceRows
import app.zenmerex.android.ui.shared.ButtonVariant
import app.zenmerex.android.ui.shared.ChoiceRow
import app.zenmerex.android.ui.shared.InitialsAvatar
import app.zenmerex.android.ui.shared.LocalInk
import app.zenmerex.android.ui.shared.MenuDivider
import app.zenmerex.android.ui.shared.MenuIconTile
import app.zenmerex.android.ui.shared.MenuSection
import app.zenmerex.android.ui.shared.NavigationChevron
import app.zenmerex.android.ui.shared.SectionBand
import app.zenmerex.android.ui.shared.SettingAccessory
import app.zenmerex.android.ui.shared.SettingRow
import app.zenmerex.android.ui.shared.Spinner
import app.zenmerex.android.ui.shared.StatusBanner
import app.zenmerex.android.ui.shared.StatusTone
import app.zenmerex.android.ui.shared.appGround
import app.zenmerex.android.ui.shared.appListBand
import app.zenmerex.android.ui.shared.appPress
import app.zenmerex.android.ui.shared.appSectionBody
import app.zenmerex.android.ui.shared.buttonLabelStyle
import app.zenmerex.android.ui.shared.menuRow
import app.zenmerex.android.ui.shared.pointSize
import com.composables.icons.lucide.Compass
import com.composables.icons.lucide.FlaskConical
import com.composables.icons.lucide.Info
import com.composables.icons.lucide.Link
import com.composables.icons.lucide.LogOut
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Play
import com.composables.icons.lucide.RefreshCw
import com.composables.icons.lucide.Send
import com.composables.icons.lucide.Trash2
import com.composables.icons.lucide.UserRoundCheck
import java.util.Locale

// Empty composable slot content.
internal val SettingsEmptySlot: @Composable () -> Unit = {}

/**
 * The RowScope receiver is there because this fills an AppButton's row content. The label style is
 * read once and handed to both icon and text, so the two size together.
 */
@Composable
fun RowScope.SyncNowButtonContent() {
    val labelStyle = buttonLabelStyle
    AppIcon(Lucide.RefreshCw, null, font = labelStyle)
    Spacer(Modifier.width(AppTheme.Spacing.xs))
    AppText("Sync now", style = labelStyle)
}

/**
 * The defaults let the view render with no wiring: the empty SettingsActions object compiles only
 * because every member has a default body. A null page takes the Settings branch and still shows
 * the error alert, since both page checks test only for You.
 */
@Composable
fun SettingsView(
    state: SettingsState,
    modifier: Modifier = Modifier,
    actions: SettingsActions = object : SettingsActions {},
    page: SettingsPage? = SettingsPage.Settings,
    youBoards: @Composable () -> Unit = {},
) {
    // Local UI state, held with plain remember. An open sheet or dialog is lost if the view leaves
    // composition or the configuration changes.
    var editingName by remember { mutableStateOf(false) }
    // Set by the benchmark tile. While true, the benchmark sheet is composed below.
    var editing5k by remember { mutableStateOf(false) }
    // At most one confirmation is pending. A new request replaces the old one, and null means no
    // dialog.
    var confirming by remember { mutableStateOf<PendingConfirm?>(null) }
    // Opens the delete-account sheet. It is also cleared by the sign-in effect further down.
    var deleting by remember { mutableStateOf(false) }
    // The explanation sheet that is open, or null. It is set from the diagnostics info icon and
    // the privacy row.
    var infoTopic by remember { mutableStateOf<InfoTopic?>(null) }

    // Only this column scrolls. The sheets and dialogs are composed after it, not inside it.
    Column(
        modifier
            .fillMaxSize()
            .appGround()
            .verticalScroll(rememberScrollState()),
    ) {
        // The You page shows only its header and the caller's boards. Every menu section belongs
        // to the else branch.
        if (page == SettingsPage.You) {
            YouHeader(
                state, actions,
                onEditName = { editingName = true },
                onEdit5k = { editing5k = true },
            )
            youBoards()
        } else {
            // Only non-production builds show the banner, and its text warns more strongly when
            // such a build points at Production.
            if (state.isNonProductionBuild) {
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
        // The account section needs a signed-in account, so it is left out when signed out.
        MenuSection("Account") {
            AccountRows(state, onEditName = { editingName = true })
        }
    }

    // Connection
    MenuSection("Connection") {
        // Signed out, the Logbook entry still shows, dimmed and inert, so the user can see that an
        // account comes first.
        if (state.isSignedIn) {
            // Disconnect goes through a confirmation, and disconnectLogbook runs only from the
            // dialog's confirm.
            ConnectionBlock(state, actions, onAskDisconnect = {
                confirming = PendingConfirm(SettingsConfirmation.DisconnectLogbook) { actions.disconnectLogbook() }
            })
        } else ConnectionLockedRow()
    }

    // Dashboard
    if (state.isSignedIn) {
        // This section has no title. Extra top padding of menuHeadTop takes the place of one.
        MenuSection(modifier = Modifier.padding(top = AppTheme.Control.menuHeadTop)) {
            DashboardRow(actions)
        }
    }

    // App
    MenuSection("App") {
        // The diagnostics info icon opens the Diagnostics explanation sheet through infoTopic.
        AppBlock(state, actions, onExplain = { infoTopic = InfoTopic.Diagnostics })
    }

    // Rowing
    MenuSection("Rowing") {
        RowingBlock(state, actions)
    }

    // Privacy
    if (state.isSignedIn) {
        MenuSection("Privacy") {
            // Turning heart-rate consent off stores a WithdrawHeartRate confirmation, and
            // withdrawHRConsent waits for its confirm. The privacy explanation row opens the
            // Privacy sheet.
            PrivacyBlock(state, actions,
                onAskWithdrawHR = { confirming = PendingConfirm(SettingsConfirmation.WithdrawHeartRate) { actions.withdrawHRConsent() } },
                onExplain = { infoTopic = InfoTopic.Privacy },
            )
        }
    }

    // About
    MenuSection("About") {
        // Legal and support links, shown whether or not the user is signed in.
        AboutBlock(actions)
    }

    // Foot — Sign Out, then Delete Account.
    if (state.isSignedIn) FootActions(
        deleting = state.deletingAccount,
        onSignOut = {
            confirming = PendingConfirm(SettingsConfirmation.signOut(state.signOutWarning)) { actions.signOut() }
        },
        onDelete = { deleting = true },
    )

    // Demo — reviewers only.
    if (state.isReviewer) {
        // Reviewer accounts get the demo-erg block, under a SectionBand in a plain Section rather
        // than a titled MenuSection.
        SectionBand("Demo")
        Section { DemoBlock(state, actions) }
    }

    // Developer — only when developer tools are shown.
    if (state.showsDeveloperTools) {
        SectionBand("Developer")
        // Realm-switch requests from DeveloperTools become a switchRealm confirmation for that
        // target, and switchEnvironment runs only on confirm.
        Section { DeveloperTools(state, actions, onAskSwitch = { target -> confirming = PendingConfirm(SettingsConfirmation.switchRealm(target)) { actions.switchEnvironment(target) } }) }
    }
        }
        // Closing space after the last block, on both pages.
        Spacer(Modifier.height(AppTheme.Spacing.lg))
    }

    // ── Sheets & dialogs ──────────────────────────────────────────────────
    if (editingName) DisplayNameSheet(
        initial = state.account?.displayName ?: "",
        placeholder = state.concept2Name, username = state.account?.username,
        enabled = state.accountLoaded,
        onDismiss = { editingName = false }, onChange = { actions.setDisplayName(it) },
    )

    // Closing the sheet both hides it and calls pushBenchmarks. The per-change setters run while
    // editing, and the push happens once, on dismiss.
    if (editing5k) BenchmarkSheet(
        state = state, onDismiss = { editing5k = false; actions.pushBenchmarks() },
        onErgChange = actions::setCurrentErgType, onBenchmarkChange = actions::setBenchmark,
    )

    // The delete sheet shows its own busy state and error. Its dismiss only hides it, and the
    // effect below also closes it once sign-in is lost.
    if (deleting) DeleteAccountSheet(
        email = state.account?.email, busy = state.deletingAccount,
        errorText = state.errorMessage,
        onDismiss = { deleting = false },
        onDelete = { confirm -> actions.deleteAccount(confirm) },
    )
    // A successful delete signs out, and the sheet closes with the account.
    LaunchedEffect(state.isSignedIn) { if (!state.isSignedIn) deleting = false }

    // The sheet gets hrConsented so its text can match the current consent.
    infoTopic?.let { topic ->
        InfoSheet(topic, hrConsented = state.hrConsented) { infoTopic = null }
    }

    // Confirm clears confirming before it runs the captured action, so the dialog is gone before
    // the action starts. Cancel only clears it.
    confirming?.let { confirm ->
        ConfirmDialog(confirm.confirmation, { confirming = null }) {
            confirming = null
            confirm.action()
        }
    }

    // Surface an error as an alert, once: the You page's copy leaves it to the Settings page,
    // which stays composed beside it. Suppressed while the delete-account sheet is up, since
    // that sheet shows the error itself.
    state.errorMessage?.takeIf { !deleting && page != SettingsPage.You }?.let { message ->
        ConfirmDialog(
            SettingsConfirmation.errorAlert(message),
            onConfirm = actions::clearError,
            onCancel = actions::clearError,
        )
    }
}

// ─── Confirmations ────────────────────────────────────────────────────────

internal data class PendingConfirm(val confirmation: SettingsConfirmation, val action: () -> Unit)

/**
 * A plain padded column for the Demo and Developer bands, which sit under a SectionBand instead of
 * a titled MenuSection.
 */
@Composable
private fun Section(content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxWidth().appSectionBody(),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        content()
    }
}

// Top section of the settings screen: the sign-in pitch or identity header,
// the benchmark tile and the last error, if any.
@Composable
private fun YouHeader(
    state: SettingsState,
    actions: SettingsActions,
    onEditName: () -> Unit,
    onEdit5k: () -> Unit,
) {
    // Bottom padding sits outside appListBand and the inner padding inside it, so the gap below is
    // not part of the band.
    Column(
        Modifier
            .padding(bottom = AppTheme.Spacing.sm)
            .appListBand()
            .padding(AppTheme.Spacing.md),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
    ) {
        // With login off, the connection state is never read, and a fixed note takes the place of
        // the sign-in pitch or identity.
        if (state.loginEnabled) {
            // Syncing counts as signed in, so the identity header stays up during a sync, and the
            // badge switches to Syncing.
            when (state.connection) {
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
        // The benchmark tile shows whether or not login is enabled.
        BenchmarkTile(state, onEdit5k)
        // lastError shows inline here. It is a separate field from errorMessage, which
        // SettingsView raises as an alert.
        state.lastError?.let { message ->
            AppText(message, style = AppTheme.Typography.caption, color = AppTheme.Palette.error)
        }
    }
}

@Composable
private fun IdentityHeader(state: SettingsState, onEditName: () -> Unit) {
    // Tapping anywhere in the identity row opens the display-name sheet.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onEditName),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        InitialsAvatar(name = state.shownAccountName, profile = true)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline)) {
            AppText(state.shownAccountName, style = AppTheme.Typography.headline, color = AppTheme.Palette.textPrimary)
            // There is no email line when the account or its email is null.
            state.account?.email?.let {
                AppText(it, style = AppTheme.Typography.caption, color = AppTheme.Palette.textSecondary)
            }
        }
        // The status badge reflects the same connection value the when above switched on.
        StatusBadge(state.connection)
    }
}

// ---- 5 K benchmark tile ------------------------------------------------

/**
 * The Settings entry for the 5 km benchmark. Shows the time under the current
 * Erg Type if one is set, otherwise the first per-type benchmark that is set
 * (labelled with that type); only when nothing is set does it say "Not set".
 */
@Composable
private fun BenchmarkTile(state: SettingsState, onEdit: () -> Unit) {
    // Real time under the current picker selection, else the first genuinely-set
    // per-type seed, tagged with its own type.
    val pb5kSeconds = state.pb5kSeconds
    // Chooses what to show. First choice is pb5kSeconds under the current ergType, if above zero.
    // Otherwise it takes the first ErgType, in entry order, whose benchmarkFor is above zero. With
    // pb5kSeconds 0, the first type unset and the second at 1200, the tile shows the second type
    // with 1200 s. Zero and null both count as unset.
    val featured: Pair<ErgType, Int>? = pb5kSeconds?.takeIf { it > 0 }?.let { state.ergType to it }
        ?: ErgType.entries.firstNotNullOfOrNull { type ->
            state.benchmarkFor(type)?.takeIf { it > 0 }?.let { type to it }
        }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppTheme.Radius.md))
            .background(AppTheme.Palette.benchmarkTile)
            .clickable(onClick = onEdit)
            .padding(AppTheme.Spacing.sm),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline),
            horizontalAlignment = Alignment.Start,
        ) {
            // The label names an erg type only when some benchmark was found, and it is uppercased
            // with Locale.ROOT so the result doesn't depend on the device language.
            val label = featured?.let { "${it.first.label} · 5 km benchmark" } ?: "5 km benchmark"
            AppText(
                label.uppercase(Locale.ROOT),
                style = AppTheme.Typography.capsLabel,
                color = AppTheme.Palette.textSecondary,
            )
            if (featured != null) {
                val (_, sec) = featured
                // 5 km is ten 500 m splits, so this is seconds per 500 m.
                val pace = sec.toDouble() / 10.0
                // With sec 1200, the pace is 120.0 s per 500 m. That one pace feeds both the
                // formatted split and the watts figure.
                val watts = PowerMath.avgWattsFromPace500(pace)
                AppText(
                    LiveFormat.hms(sec),
                    style = AppTheme.Typography.metricValueHero,
                    color = AppTheme.Palette.textPrimary,
                )
                AppText(
                    "${PaceMath.formatTenths(pace)} /500 m · $watts W",
                    style = AppTheme.Typography.caption,
                    color = AppTheme.Palette.textSecondary,
                )
            } else {
                // Shown only when neither the current type nor any other type has a benchmark
                // above zero.
                AppText(
                    "Not set",
                    style = AppTheme.Typography.headline,
                    color = AppTheme.Palette.textSecondary,
                )
                AppText(
                    "Set one and every workout is coloured by effort",
                    style = AppTheme.Typography.caption,
                    color = AppTheme.Palette.textSecondary,
                )
            }
        }
        NavigationChevron()
    }
}

// ---- Account ------------------------------------------------------------

@Composable
private fun AccountRows(state: SettingsState, onEditName: () -> Unit) {
    // This row opens the same display-name sheet as the identity header.
    SettingRow("Display name", value = state.shownAccountName, onClick = onEditName)
    MenuDivider()
    // The email row is read-only.
    SettingRow("Email", value = state.account?.email ?: "—", accessory = SettingAccessory.None)
}

// MARK: - Signed out

@Composable
private fun SignedOutPitch(state: SettingsState, actions: SettingsActions) {
    // Emits into the caller's column: these lines and the Sign in button below land there as
    // siblings, not as one group.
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

    // Disabled while a sign-in is in progress, so a second one can't be started from here.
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
    // The when is used as a value, so it must cover every ConnectionStatus. A new status won't
    // compile until it gets a label and colour.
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
    // Shown to signed-out users, at 60% opacity with no accessory and no click handler passed, so
    // the entry reads as locked.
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
    // Opens the web dashboard through the actions, marked with the external-link accessory.
    SettingRow(
        title = "Web dashboard",
        accessory = SettingAccessory.External,
        leadingIcon = Lucide.Compass,
        onClick = actions::openDashboard,
    )
}

@Composable
private fun ConnectionBlock(
    state: SettingsState,
    actions: SettingsActions,
    onAskDisconnect: () -> Unit,
) {
    // The Logbook row comes first and has two different layouts, depending on whether the Logbook
    // is connected.
    LogbookRow(state, actions, onAskDisconnect)

    MenuDivider()

    // The status comes from the connection guide. It is tinted success once the guide reports
    // complete and error until then, and tapping it opens the guide.
    SettingRow(
        title = "Send sessions to training platforms",
        value = state.connectionGuide.status,
        valueTint = if (state.connectionGuide.isComplete()) {
            AppTheme.Palette.success
        } else {
            AppTheme.Palette.error
        },
        leadingIcon = Lucide.Send,
        onClick = actions::openConnectionGuide,
    )

    // The same lastError the You header shows. On the Settings page it appears only for signed-in
    // users, since this block is composed only then.
    state.lastError?.let { message ->
        AppText(message, style = AppTheme.Typography.caption, color = AppTheme.Palette.error, modifier = Modifier.menuRow())
    }
}

// Sync status line with a manual "sync now" button; a spinner shows while a sync runs.
@Composable
private fun SyncNowRow(state: SettingsState, actions: SettingsActions) {
  // Used only by the not-connected Logbook block. The connected row draws its own Sync now link.
  Row(
    Modifier.fillMaxWidth().heightIn(min = AppTheme.ControlHeight.tap),
    horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The spinner appears beside the status line only while a sync runs. The button stays
    // available.
    if (state.connection is ConnectionStatus.Syncing) {
      Spinner(AppTheme.Palette.textSecondary, AppTheme.Typography.caption.pointSize(LocalDensity.current))
    }
    AppText(
      state.syncStatusLine,
      Modifier.weight(1f),
      AppTheme.Typography.caption,
      AppTheme.Palette.textSecondary,
    )
    // A ghost button whose content is the shared Sync now icon and label.
    AppButton(onClick = actions::syncNow, variant = ButtonVariant.Ghost) { SyncNowButtonContent() }
  }
}

// ---------------------------------------------------------------------------
// APP / appearance / diagnostics
// ---------------------------------------------------------------------------

@Composable
private fun AppBlock(state: SettingsState, actions: SettingsActions, onExplain: () -> Unit) {
  // The appearance rows come from shared code and are wired straight to the two setters.
  AppearanceRows(
    appearance = state.appearance,
    onAppearanceChange = actions::setAppearance,
    rowingAppearance = state.rowingAppearance,
    onRowingAppearanceChange = actions::setRowingAppearance,
  )
  MenuDivider()
  DiagnosticsBlock(state, actions, onExplain)
}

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
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AppText("Send diagnostics", style = AppTheme.Typography.subheadline)
                // The info icon has its own description and press target, separate from the title,
                // and it opens the diagnostics explanation through onExplain.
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
        // The title is a sibling text, not the toggle's content, so the toggle gets its own
        // description for screen readers.
        AppToggle(
            checked = state.diagnosticsEnabled,
            onCheckedChange = actions::setDiagnosticsEnabled,
            modifier = Modifier.semantics {
                contentDescription = "Send diagnostics"
            },
        )
    }
    // The status and Send now row appear only while diagnostics are on.
    if (state.diagnosticsEnabled) {
        MenuDivider()
        Row(
            Modifier.menuRow(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline)) {
                AppText(state.diagnosticsStatusLine, style = AppTheme.Typography.caption, color = AppTheme.Palette.textSecondary)
                state.diagnosticsError?.let {
                    AppText(it, style = AppTheme.Typography.caption, color = AppTheme.Palette.error)
                }
            }
            Spacer(Modifier.width(AppTheme.Spacing.sm))
            // Nothing queued means Send now is both dimmed and inert. One value drives the alpha
            // and the press's enabled flag, so the two always agree.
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

@Composable
private fun RowingBlock(state: SettingsState, actions: SettingsActions) {
    // Two options only. The semantics modifier gives the whole row a fuller description without
    // merging its children.
    ChoiceRow(
        "Units",
        selection = state.metricDisplay,
        options = listOf(MetricDisplay.Pace, MetricDisplay.Power),
        label = { if (it == MetricDisplay.Pace) "Pace" else "Power" },
        onSelectionChange = actions::setMetricDisplay,
        modifier = Modifier.menuRow().semantics(mergeDescendants = false) { contentDescription = "Units for targets, splits and laps" },
    )
    MenuDivider()
    // Voice cues on or off, described by the detail line.
    ToggleRow(
        "Audio cues",
        "Intervals, countdowns, pause and resume",
        state.voiceEnabled,
        actions::setVoiceEnabled,
        modifier = Modifier.menuRow(),
    )
}

@Composable
private fun ToggleRow(
    label: String,
    detail: String?,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // The whole row is the toggle. Modifier.weight works on the text column only because
    // AppToggle's content lambda runs in a row scope, and the weight leaves the switch its own
    // width.
    AppToggle(checked, onCheckedChange, modifier = modifier.fillMaxWidth(), enabled = enabled) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline),
        ) {
            AppText(label, style = AppTheme.Typography.subheadline)
            detail?.let { AppText(it, style = AppTheme.Typography.caption, color = AppTheme.Palette.textSecondary) }
        }
    }
}

/** Controls who can see and compare your training. */
@Composable
private fun PrivacyBlock(
    state: SettingsState,
    actions: SettingsActions,
    onAskWithdrawHR: () -> Unit,
    onExplain: () -> Unit,
) {
    // Disabled until the account has loaded, so the switch can't act on a value that isn't known
    // yet.
    ToggleRow(
        "Public leaderboards",
        "Doesn't hide you inside your clubs, where every member is always shown",
        state.showOnLeaderboards,
        actions::setOnLeaderboards,
        modifier = Modifier.menuRow(),
        enabled = state.accountLoaded,
    )
    MenuDivider()
    HRConsentRow(state, actions, onAskWithdraw = onAskWithdrawHR)
    MenuDivider()
    SettingRow("What these switches do", onClick = onExplain)
}

/** Footer actions: sign out and delete account. */
@Composable
private fun FootActions(deleting: Boolean, onSignOut: () -> Unit, onDelete: () -> Unit) {
    // Sign out and Delete account each sit in their own MenuSection, so they draw as two separate
    // groups.
    Column(
        modifier = Modifier.padding(top = AppTheme.Spacing.lg, bottom = AppTheme.Spacing.md),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        MenuSection {
            FootRow("Sign out", Lucide.LogOut, AppTheme.Palette.textPrimary, enabled = true, onSignOut)
        }
        MenuSection {
            // Delete is disabled while a deletion runs, so it can't be started twice.
            FootRow("Delete account", Lucide.Trash2, AppTheme.Palette.error, enabled = !deleting, onDelete)
        }
    }
}

/** A pressable footer row with an icon and a title; dimmed while disabled. */
@Composable
private fun FootRow(
    title: String,
    glyph: ImageVector,
    ink: Color,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // The press modifier comes before the padding, so the pressed area includes the padding and
    // the minimum tap height. A disabled row is dimmed to the theme's disabled opacity.
    val rowModifier = Modifier
        .fillMaxWidth()
        .appPress(AppPress.Row, enabled, onClick = onClick)
        .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.micro)
        .heightIn(min = AppTheme.ControlHeight.tap)
        .alpha(if (enabled) 1f else AppTheme.Control.disabledOpacity)

    Row(
        modifier = rowModifier,
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppIcon(vector = glyph, contentDescription = null, tint = ink, font = AppTheme.Typography.subheadline)
        AppText(title, style = AppTheme.Typography.subheadline, color = ink)
    }
}

/**
 * Centres content vertically inside any larger minimum height. The Sync now link uses it to sit in
 * the middle of its tap height.
 */
private fun Modifier.wrapCenter(): Modifier = wrapContentHeight(Alignment.CenterVertically)

@Composable
private fun DemoBlock(state: SettingsState, actions: SettingsActions) {
    // The same simulator start and stop actions as the developer card, worded for reviewers.
    Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm)) {
        AppText(
            "Simulates a connected Concept2 PM5, so you can try a live session without an erg. Start it, then start any workout from the Workouts tab.",
            style = AppTheme.Typography.caption,
            color = AppTheme.Palette.textSecondary,
        )
        // While the simulator runs, only Stop shows. Otherwise only Start shows.
        if (state.simulatorRunning) {
            AppButton(text = "Stop the demo erg", onClick = actions::stopSimulator, variant = ButtonVariant.Danger, fullWidth = true)
        } else {
            LabelledButton("Start the demo erg", Lucide.Play, ButtonVariant.Primary, filledGlyph = true, onClick = actions::startSimulator)
        }
    }
}

/** An [AppButton] with a leading glyph and label already filled in. */
@Composable
fun LabelledButton(
    title: String,
    glyph: ImageVector,
    variant: ButtonVariant,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    filledGlyph: Boolean = false,
    onClick: () -> Unit,
) = AppButton(onClick = onClick, modifier = modifier, variant = variant, fullWidth = true, enabled = enabled) {
    // The label style is read once for both the glyph and the text, so they match in size.
    // filledGlyph draws the icon solid.
    val style = buttonLabelStyle
    AppIcon(glyph, null, filled = filledGlyph, font = style)
    Spacer(Modifier.width(AppTheme.Spacing.xs))
    AppText(title, style = style)
}

/** A click handler without any press indication. */
@Composable
fun plainTap(onClick: () -> Unit): Modifier {
    // A composable because of remember: each call site keeps its own interaction source across
    // recompositions, so this must be called during composition, not from inside a callback.
    // indication = null removes the ripple.
    val interaction = remember { MutableInteractionSource() }
    return Modifier.clickable(interactionSource = interaction, indication = null, onClick = onClick)
}

@Composable
private fun LogbookRow(state: SettingsState, actions: SettingsActions, onAskDisconnect: () -> Unit) {
    // Not connected: explains the Logbook, offers Connect and the sync row, then returns early, so
    // the connected layout below is never drawn.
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
            AppButton(
                onClick = actions::connectLogbook,
                variant = ButtonVariant.Secondary,
                fullWidth = true,
                enabled = !state.isAuthenticating,
            ) {
                val labelStyle = buttonLabelStyle
                // While authenticating, the button is disabled and shows a spinner in place of
                // icon and label.
                if (state.isAuthenticating) {
                    Spinner(
                        color = LocalInk.current,
                        size = labelStyle.pointSize(LocalDensity.current),
                    )
                } else {
                    AppIcon(Lucide.Link, contentDescription = null, font = labelStyle)
                    Spacer(Modifier.width(AppTheme.Spacing.xs))
                    AppText("Connect Concept2 Logbook", style = labelStyle)
                }
            }
            SyncNowRow(state, actions)
        }
        return
    }

    // Connected: the label area asks to disconnect, and Sync now is a separate link on the
    // trailing side.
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
            // The link tile marks the label area that asks to disconnect.
            MenuIconTile(icon = Lucide.Link)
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
        // The spinner appears only while a sync runs. The Sync now link stays tappable.
        if (state.connection is ConnectionStatus.Syncing) {
            Spinner(
                color = AppTheme.Palette.textSecondary,
                size = AppTheme.Typography.caption.pointSize(LocalDensity.current),
            )
        }
        // The tap target gets at least the standard tap height, with the text centred vertically
        // inside it.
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

@Composable
private fun HRConsentRow(state: SettingsState, actions: SettingsActions, onAskWithdraw: () -> Unit) {
    // Consent drives the detail text, the toggle position and whether the resync link shows.
    val consented = state.hrConsented
    Column(modifier = Modifier.menuRow(), verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs)) {
        // The toggle is disabled while consent is being recorded and until its current value is
        // known. Turning it on grants at once. Turning it off calls onAskWithdraw, which in
        // SettingsView stores a confirmation whose action is withdrawHRConsent.
        ToggleRow(
            label = "Heart-rate data",
            detail = if (consented) "Stored with your agreement · turning off deletes it"
            else "Health data · stored only if you allow it",
            checked = consented,
            // Granting is immediate; withdrawing asks for confirmation first.
            onCheckedChange = { if (it) actions.grantHRConsent() else onAskWithdraw() },
            enabled = !state.recordingHRConsent && state.hrConsentIsKnown,
        )
        if (consented) {
            // Offered only while consent is given, since it re-sends heart rate rowed before
            // consent.
            AppText(
                "Re-sync heart rate rowed before you allowed it",
                style = AppTheme.Typography.caption,
                color = AppTheme.Palette.accent,
                modifier = Modifier
                    .fillMaxWidth()
                    .appPress(AppPress.Tile, onClick = actions::resyncHeartRate),
            )
            // A note about the last resync, shown when state has one.
            state.hrResyncNote?.let {
                AppText(it, style = AppTheme.Typography.caption, color = AppTheme.Palette.textSecondary)
            }
        }
    }
}

@Composable
private fun AboutBlock(actions: SettingsActions) {
    // Each link passes a path to openLegal. These three paths are the only values this file sends
    // it.
    SettingRow(
        "Privacy Policy", accessory = SettingAccessory.External,
        onClick = { actions.openLegal("/privacy") },
    )
    MenuDivider()
    SettingRow(
        "Terms of Service", accessory = SettingAccessory.External,
        onClick = { actions.openLegal("/terms") },
    )
    MenuDivider()
    SettingRow(
        "Support", accessory = SettingAccessory.External,
        onClick = { actions.openLegal("/support") },
    )
}
