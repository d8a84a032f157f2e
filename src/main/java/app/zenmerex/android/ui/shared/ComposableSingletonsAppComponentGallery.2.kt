package app.zenmerex.android.ui.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// ComposableSingletons holder for the app component gallery.
// It holds the cached composable lambdas for the gallery rows: the swatch row, the
// history preview row, and the phase three row.
internal object ComposableSingletonsAppComponentGalleryKt {
  val `lambda-1` : @Composable() (ColumnScope.() -> Unit) = {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.lg), verticalAlignment = Alignment.Top) {
      // Both columns carry weight 1.0f, so each takes half the width left after the lg gap.
      Column(modifier = Modifier.weight(1.0f), verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro), horizontalAlignment = Alignment.Start) {
        AppText(text = "This piece \u00b7 faster", style = AppTheme.Typography.caption2, color = AppTheme.Palette.textSecondary)
        // Only this swatch is selected, so the two states sit side by side.
        PieceSwatch(selected = true)
      }
      Column(modifier = Modifier.weight(1.0f), verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro), horizontalAlignment = Alignment.Start) {
        AppText(text = "Against", style = AppTheme.Typography.caption2, color = AppTheme.Palette.textSecondary)
        PieceSwatch()
      }
    }
  }

  /**
   * Three results, one per group (New, Imported, Rowed), so each group's styling shows at once;
   * ids 1 and 2 are marked pending delete and id 3 is not, showing both states. The delete
   * callback does nothing, so taps leave the preview unchanged.
   */
  val `lambda-2` : @Composable() (ColumnScope.() -> Unit) = {
    val preview = HistoryPreview(items = listOf(PastResult(id = 1, timestamp = "2026-03-13 07:44:40", meters = 9771.0, timeSeconds = 2960.0, machine = "skierg", group = PastResultGroup.New), PastResult(id = 2, timestamp = "2025-11-10 19:28:30", meters = 12037.0, timeSeconds = 3625.0, machine = "skierg", group = PastResultGroup.Imported), PastResult(id = 3, timestamp = "2026-02-11 18:11:21", meters = 7625.0, timeSeconds = 1735.0, machine = "skierg", group = PastResultGroup.Rowed)))
    PastResultsList(preview = preview, false, pendingDeleteIds = setOf(1, 2), onDeleteRequest = { })
  }

  val `lambda-3` : @Composable() (ColumnScope.() -> Unit) = {
    PhaseThreeRow(text = "TargetBandPreview arrives with the builder in phase 3.")
  }
}
