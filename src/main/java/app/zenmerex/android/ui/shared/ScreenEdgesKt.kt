@file:JvmName("ScreenEdgesKt")

package app.zenmerex.android.ui.shared

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/** Edges of the current window; defaults to [ScreenEdges.None]. */
val LocalScreenEdges = staticCompositionLocalOf { ScreenEdges.None }

/** Whether the window is laid out in landscape. */
val LocalLandscapeLayout = compositionLocalOf { false }

/**
 * Reads [ScreenEdges] from the window's display cutout and navigation bar insets, with the
 * cutout sides resolved to leading and trailing for the current layout direction.
 */
@Composable
fun rememberWindowScreenEdges(): ScreenEdges {
    val density = LocalDensity.current
    val direction = LocalLayoutDirection.current
    val cutout = WindowInsets.displayCutout
    val navigationBars = WindowInsets.navigationBars
    val left = with(density) { cutout.getLeft(density, direction).toDp() }
    val right = with(density) { cutout.getRight(density, direction).toDp() }
    // Takes the deeper of the two bottom insets, so a 0dp cutout with a 48dp navigation bar gives
    // 48dp.
    val bottom = with(density) { maxOf(cutout.getBottom(density), navigationBars.getBottom(density)).toDp() }
    // Swaps the physical sides in right-to-left layouts so fromWindow sees leading and trailing.
    // Without the swap, a right-hand cutout in RTL would count as trailing.
    val (leading, trailing) =
        if (direction == LayoutDirection.Ltr) left to right else right to left
    return ScreenEdges.fromWindow(
        cutoutLeft = leading,
        cutoutRight = trailing,
        bottom = bottom,
    )
}

/**
 * In landscape, pads a trailing corner control by however much [ScreenEdges.controlTrailing]
 * exceeds [ScreenEdges.contentTrailing] plus [AppTheme.Spacing.md]. A no-op in portrait.
 */
fun Modifier.appLandscapeControlInset(): Modifier = composed {
    // Portrait returns the modifier unchanged, not zero padding.
    if (!LocalLandscapeLayout.current) return@composed this
    val edges = LocalScreenEdges.current
    // Under a trailing housing both getters return [right], so extra is always zero. Otherwise it
    // is the corner control margin minus md, floored at zero.
    val extra = (edges.controlTrailing - edges.contentTrailing - AppTheme.Spacing.md)
        .coerceAtLeast(0.dp)
    this.padding(end = extra)
}

/** Lowers a top-corner control by [AppTheme.Spacing.sm] in landscape. A no-op in portrait. */
fun Modifier.appLandscapeTopMargin(): Modifier = composed {
    if (LocalLandscapeLayout.current) padding(top = AppTheme.Spacing.sm) else this
}
