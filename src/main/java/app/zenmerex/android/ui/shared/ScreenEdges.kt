package app.zenmerex.android.ui.shared

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.max

/**
 * The window's cutout insets on its leading and trailing sides and its bottom inset,
 * together with the side that houses the cutout.
 *
 * @param housing the side holding the cutout, or null with no cutout.
 * @param bottom bottom inset.
 */
data class ScreenEdges(
    val housing: Housing?,
    val left: Dp = 0.dp,
    val right: Dp = 0.dp,
    val bottom: Dp = 0.dp,
) {
    /**
     * These sides follow the layout direction, not the physical screen. In right-to-left layouts,
     * [left] holds the physical right cutout.
     */
    enum class Housing { Leading, Trailing }

    /** Where page content must yield to a trailing housing; zero otherwise. */
    val contentTrailing: Dp get() = if (housing == Housing.Trailing) right else 0.dp

    /** Where page content must yield to a leading housing; zero otherwise. */
    val contentLeading: Dp get() = if (housing == Housing.Leading) left else 0.dp

    /** Where trailing corner controls sit — clears a trailing housing outright. */
    val controlTrailing: Dp get() =
        if (housing == Housing.Trailing) right else AppTheme.Control.cornerControlMargin

    /** Where bottom controls sit: the bottom inset, floored at the corner control margin. */
    val controlBottom: Dp get() = max(bottom, AppTheme.Control.cornerControlMargin)

    /** Where the tab rail sits as a whole. */
    val railLeading: Dp get() = if (housing == Housing.Leading) left else RAIL_MARGIN

    /** Leading cutout a rail tile must keep its label clear of; zero without a leading housing. */
    val railTileInset: Dp get() = if (housing == Housing.Leading) left else 0.dp

    /** Whether page content ends in a rule — only under a trailing housing. */
    val contentEndsInARule: Boolean get() = housing == Housing.Trailing

    companion object {
        /** The rail's inset from the leading edge when no cutout sits there. */
        val RAIL_MARGIN = AppTheme.Spacing.xs

        /** Breathing room content keeps off a housing. */
        val EDGE_FLOOR = AppTheme.Spacing.xs

        /** The smallest depth of the tab bar's strip. */
        val TAB_BAR_STRIP_FLOOR = AppTheme.Spacing.md

        /**
         * With no housing and zero insets, content offsets are zero, controls sit at the corner
         * control margin and the rail sits at RAIL_MARGIN.
         */
        val None = ScreenEdges(null)

        /**
         * @param cutoutLeft cutout inset on the leading side.
         * @param cutoutRight cutout inset on the trailing side.
         */
        fun fromWindow(cutoutLeft: Dp, cutoutRight: Dp, bottom: Dp): ScreenEdges =
            ScreenEdges(
                housing = when {
                    // Ties go to the leading side: with 24dp on both sides the housing is Leading.
                    // Only one side is ever the housing, and the getters ignore the other side's
                    // inset.
                    cutoutLeft > 0.dp && cutoutLeft >= cutoutRight -> Housing.Leading
                    // Reached only when the leading inset is zero or smaller than the trailing
                    // one, so a lone trailing cutout wins here.
                    cutoutRight > 0.dp -> Housing.Trailing
                    else -> null
                },
                left = cutoutLeft,
                right = cutoutRight,
                bottom = bottom,
            )
    }
}
