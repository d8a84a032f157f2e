package app.zenmerex.android.ui.shared

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color

/**
 * Resolved paint values for drawing interval bar segments.
 *
 * @property highlightPx the highlight band's height in pixels.
 */
internal class SegmentPaint(
    val style: IntervalBarStyle,
    /** Ink for hatched segments. */
    val hatchInk: Color,
    /** Ink for rest segments. */
    val restInk: Color,
    /** Ink for unplaced segments. */
    val unplacedInk: Color,
    val highlight: Color,
    val highlightPx: Float,
    val restHeight: Float,
    val radius: CornerRadius,
)
