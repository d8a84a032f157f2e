package app.zenmerex.android.ui.comparison

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Tunables shared by the comparison chart views. */
internal object CompareChart {
    /** The dash length. */
    val DASH: Dp = 4.dp

    /** The alpha of the crosshair rule. */
    const val CROSSHAIR_RULE_ALPHA = 0.5f

    /** Number of axis ticks. */
    const val TICK_COUNT = 3

    /** The gridline weight. */
    val GRID_WIDTH: Dp = 0.5.dp
}
