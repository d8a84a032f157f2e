package app.zenmerex.android.ui.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Composable lambdas of the component gallery: a card with a row of metric
// columns, and a row of number badges in their different styles.
object `ComposableSingletons$AppComponentGalleryKt` {
  /**
   * Elevation 0.dp keeps this gallery card flat.
   */
  private val `lambda$932215231`: @Composable ColumnScope.() -> Unit = {
    Column(
      modifier = Modifier.fillMaxWidth().appCard(elevation = 0.dp).padding(AppTheme.Spacing.sm),
      verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
      horizontalAlignment = Alignment.Start
    ) {
      // Each column takes weight 1f, so the four metrics split the card width equally, whatever
      // the length of their values.
      Row(modifier = Modifier.fillMaxWidth()) {
        MetricColumn(label = "⌀ POWER", value = "245", secondary = "+4", modifier = Modifier.weight(1f), accent = AppTheme.Palette.diffGood)
        MetricColumn("HR", "152", "⌀ 148", AppTheme.Palette.heart, modifier = Modifier.weight(1f))
        // DISTANCE and SPM pass no secondary value or accent, so they render with the defaults of
        // MetricColumn.
        MetricColumn(label = "DISTANCE", value = "1240", modifier = Modifier.weight(1f))
        MetricColumn(label = "⌀ SPM", value = "24", modifier = Modifier.weight(1f))
      }
    }
  }

  private val `lambda$401319250`: @Composable ColumnScope.() -> Unit = {
    Row(
      horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
      verticalAlignment = Alignment.CenterVertically
    ) {
      // The first two badges use the default style. The rest show Outline in each colour, then
      // Done and Skipped in textSecondary.
      NumberBadge(1, AppTheme.Palette.work)
      NumberBadge(2, AppTheme.Palette.rest)
      NumberBadge(3, AppTheme.Palette.work, style = NumberBadgeStyle.Outline)
      NumberBadge(4, AppTheme.Palette.rest, style = NumberBadgeStyle.Outline)
      NumberBadge(2, AppTheme.Palette.textSecondary, style = NumberBadgeStyle.Outline)
      NumberBadge(3, AppTheme.Palette.textSecondary, style = NumberBadgeStyle.Done)
      NumberBadge(4, AppTheme.Palette.textSecondary, style = NumberBadgeStyle.Skipped)
    }
  }
}
