package app.zenmerex.android.ui.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

/** Height (dp) below which a surface counts as compact. */
const val COMPACT_HEIGHT_DP = 480

/** Width (dp) at which a landscape surface has room to lay out side by side. */
const val WIDE_LANDSCAPE_DP = 840

/**
 * A row that lays its content out side by side at normal font sizes but stacks
 * it vertically once the font scale reaches [AppTheme.TypeScale.stackedLayout].
 */
@Composable
fun AdaptiveStack(
    spacing: Dp = AppTheme.Spacing.sm,
    alignment: Alignment.Horizontal = Alignment.Start,
    modifier: Modifier = Modifier,
    rowAlignment: Alignment.Vertical = Alignment.CenterVertically,
    content: @Composable AdaptiveStackScope.() -> Unit,
) {
    // Only font scale decides this, not screen width, so a system font-size change alone can flip
    // the layout.
    val stacked = LocalDensity.current.needsStackedLayout
    if (stacked) {
        // In stacked mode, spacing becomes vertical gaps and rowAlignment is ignored.
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.spacedBy(spacing),
            horizontalAlignment = alignment,
        ) { ColumnAdaptiveScope.content() }
    } else {
        // In row mode, alignment is ignored and rowAlignment places items vertically.
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(spacing),
            verticalAlignment = rowAlignment,
        ) { RowAdaptiveScope(this).content() }
    }
}

/** Stacks when the effective font scale reaches [AppTheme.TypeScale.stackedLayout]. */
val Density.needsStackedLayout: Boolean
    get() = fontScale >= AppTheme.TypeScale.stackedLayout

/**
 * Strict less-than: exactly 480 dp is not compact.
 */
fun isCompactHeight(screenHeightDp: Int): Boolean =
    screenHeightDp < COMPACT_HEIGHT_DP

/**
 * For example, 900x500 and 400x470 count as landscape, but 800x500 does not, because 800 is below
 * 840.
 */
fun isLandscapeLayout(screenWidthDp: Int, screenHeightDp: Int): Boolean =
    isCompactHeight(screenHeightDp) ||
        (screenWidthDp > screenHeightDp && screenWidthDp >= WIDE_LANDSCAPE_DP)

/** True when this surface is a wide landscape or short/compact height. */
@Composable
fun isLandscapeLayout(): Boolean {
    val configuration = LocalConfiguration.current
    return isLandscapeLayout(configuration.screenWidthDp, configuration.screenHeightDp)
}
