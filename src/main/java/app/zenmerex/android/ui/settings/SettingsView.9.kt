package app.zenmerex.android.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import app.zenmerex.android.domain.MetricDisplay
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppToggle
import app.zenmerex.android.ui.shared.ChoiceRow
import app.zenmerex.android.ui.shared.MenuDivider
import app.zenmerex.android.ui.shared.SettingRow
import app.zenmerex.android.ui.shared.menuRow

@Composable
private fun RowingBlock(state: SettingsState, actions: SettingsActions) {
    // Any option other than Pace is labelled "Power". Options appear in list order.
    ChoiceRow(
        "Units",
        value = state.metricDisplay,
        options = listOf(MetricDisplay.Pace, MetricDisplay.Power),
        label = { if (it == MetricDisplay.Pace) "Pace" else "Power" },
        onSelect = actions::setMetricDisplay,
        modifier = menuRow(Modifier).semantics(mergeDescendants = false) { contentDescription = "Units for targets, splits and laps" },
    )
    MenuDivider()
    ToggleRow(
        "Audio cues",
        "Intervals, countdowns, pause and resume",
        state.voiceEnabled,
        actions::setVoiceEnabled,
        modifier = menuRow(Modifier),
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
    // The weighted column takes the width left beside the switch, so long labels wrap instead of
    // pushing the switch off the row.
    AppToggle(checked, onCheckedChange, modifier = modifier.fillMaxWidth(), enabled = enabled) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline),
        ) {
            AppText(label, style = AppTheme.Typography.subheadline)
            // A null detail renders only the label, with no empty caption line.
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
    // Stays disabled until state.accountLoaded is true, so the switch can't be flipped before the
    // account's real value is loaded.
    ToggleRow(
        "Public leaderboards",
        "Doesn't hide you inside your clubs, where every member is always shown",
        state.showOnLeaderboards,
        actions::setOnLeaderboards,
        modifier = menuRow(Modifier),
        enabled = state.accountLoaded,
    )
    MenuDivider()
    // Withdrawal goes through onAskWithdrawHR rather than straight to actions.
    HRConsentRow(state, actions, onAskWithdraw = onAskWithdrawHR)
    MenuDivider()
    SettingRow("What these switches do", onClick = onExplain)
}
