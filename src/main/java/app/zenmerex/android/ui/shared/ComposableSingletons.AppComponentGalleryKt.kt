package app.zenmerex.android.ui.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip

// Two gallery sample lambdas from AppComponentGallery.kt: a live session panel column
// and a single intensity ramp row.
private val liveGroundSample: @Composable ColumnScope.() -> Unit = {
  Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm)) {
    // Clip comes before background so the fill follows the continuous card shape. Padding comes
    // after, so the inset sits inside the fill.
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .clip(AppTheme.Shape.continuous(AppTheme.Radius.card))
        .background(AppTheme.Palette.liveGround)
        .padding(AppTheme.Spacing.sm),
      verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
    ) {
      AppText(text = "2:04", style = AppTheme.Typography.heroPair, color = AppTheme.Palette.liveValueInk)
      // The captions are literal strings and do not track the live palette tokens, so edit them by
      // hand when those values change.
      CapsLabel(text = "VALUE INK · WHITE 92 %", color = AppTheme.Palette.liveLabelInk)
      // An empty Box, so its height alone sets the hairline's thickness across the full width.
      Box(
        modifier = Modifier
          .fillMaxWidth()
          .height(AppTheme.Spacing.hairline)
          .background(AppTheme.Palette.liveHairline)
      )
      CapsLabel(text = "LABEL INK · WHITE 45 %  ·  HAIRLINE · WHITE 9 %", color = AppTheme.Palette.liveLabelInk)
      // The nested panel takes the smaller md radius inside the card's radius.
      Box(
        modifier = Modifier
          .fillMaxWidth()
          .clip(AppTheme.Shape.continuous(AppTheme.Radius.md))
          .background(AppTheme.Palette.livePanelFill)
          .padding(AppTheme.Spacing.xs)
      ) {
        CapsLabel(text = "PANEL · WHITE 5.5 %", color = AppTheme.Palette.liveLabelInk)
      }
    }
    AppText(text = "The ground is a per-surface decision, not a per-theme one — the same rule the bar's channel and the erg dock already follow. LiveSessionScreen paints it and resolves its subtree dark.", style = AppTheme.Typography.caption2, color = AppTheme.Palette.textSecondary)
  }
}
private val intensityRampRow: @Composable ColumnScope.() -> Unit = {
  IntensityRampView()
}
