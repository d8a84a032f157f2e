package app.zenmerex.android.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppearanceRows
import app.zenmerex.android.ui.shared.ButtonVariant
import app.zenmerex.android.ui.shared.MenuDivider
import app.zenmerex.android.ui.shared.Spinner
import app.zenmerex.android.ui.shared.pointSize

// Sync status line with a manual "sync now" button; a spinner shows while a sync runs.
@Composable
private fun SyncNowRow(state: SettingsState, actions: SettingsActions) {
  Row(
    Modifier.fillMaxWidth().heightIn(min = AppTheme.ControlHeight.tap),
    horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The spinner appears only while the connection is Syncing.
    if (state.connection is ConnectionStatus.Syncing) {
      // The spinner takes the caption's size, converted with the current screen density, so it
      // stays as tall as the status text beside it.
      Spinner(AppTheme.Palette.textSecondary, AppTheme.Typography.caption.pointSize(LocalDensity.current))
    }
    AppText(
      state.syncStatusLine,
      Modifier.weight(1f),
      AppTheme.Typography.caption,
      AppTheme.Palette.textSecondary,
    )
    AppButton(onClick = actions::syncNow, variant = ButtonVariant.Ghost) { syncNowLabel() }
  }
}

// ---------------------------------------------------------------------------
// APP / appearance / diagnostics
// ---------------------------------------------------------------------------

@Composable
private fun AppBlock(state: SettingsState, actions: SettingsActions, onExplain: () -> Unit) {
  AppearanceRows(
    appearance = state.appearance,
    onAppearance = actions::setAppearance,
    rowing = state.rowingAppearance,
    onRowing = actions::setRowingAppearance,
  )
  MenuDivider()
  DiagnosticsBlock(state, actions, onExplain)
}
