package app.zenmerex.android.ui.history

import kotlin.math.max
import kotlin.math.pow
import kotlin.ranges.ClosedFloatingPointRange

/**
 * Maps sample time / value onto the pixel plane of the visible window.
 */
data class TraceScale(
    val window: ClosedFloatingPointRange<Double>,
    val domain: List<Double>,
    val kind: ChartKind? = null,
) {
    /**
     * A window narrower than 1 is widened to 1, so a zero or inverted window cannot divide by
     * zero. For example, window 10..110 at width 200 puts t=60 at x=100.
     */
    fun x(t: Double, width: Float): Float {
        val span = max(window.endInclusive - window.start, 1.0)
        return (((t - window.start) / span) * width).toFloat()
    }

    /**
     * Needs at least two domain entries: domain[0] maps to the bottom edge and domain[1] to the
     * top.
     */
    fun y(value: Double, height: Float): Float {
        val bottom = placed(domain[0])
        val top = placed(domain[1])
        val span = top - bottom
        // A flat domain draws every value at mid-height instead of dividing by zero.
        if (span == 0.0) return height / 2f
        // Screen y grows downward, so the fraction is taken from the height.
        return (height - ((placed(value) - bottom) / span) * height).toFloat()
    }

    /**
     * Maps a value into the vertical axis's own space before the linear fit. Pace is placed by its power
     * equivalent, 2.8 * (500 / pace)^3; non-positive pace sits at zero.
     */
    private fun placed(value: Double): Double =
        if (kind != ChartKind.Pace) value else if (value <= 0.0) 0.0 else (500 / value).pow(3) * 2.8
}
