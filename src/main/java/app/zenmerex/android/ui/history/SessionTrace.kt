/*
 * Maps each chart kind to its trace colour from the theme palette; being a composable getter, it
 * can only be read inside composition.
 */
package app.zenmerex.android.ui.history

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import app.zenmerex.android.ui.shared.AppTheme

/** The trace colour for a chart kind. */
val ChartKind.tint: Color
  @Composable get() = when (this) {
    ChartKind.Pace -> AppTheme.Palette.bandBlue
    ChartKind.Power -> AppTheme.Palette.power
    ChartKind.HR -> AppTheme.Palette.heart
    ChartKind.SR -> AppTheme.Palette.work
  }
