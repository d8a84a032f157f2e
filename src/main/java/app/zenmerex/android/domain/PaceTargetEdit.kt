package app.zenmerex.android.domain

/**
 * Live pace-target edit math: the whole-number total shown in the editor,
 * applying a typed total, and ± nudges. Out-of-range values clamp to
 * [range].
 */
object PaceTargetEdit {

    /** The editable range in seconds per 500 m: 1:00 to 9:59. */
    val range: ClosedFloatingPointRange<Double> = 60.0..599.0

    /** The whole-number total the editor shows, rounded half away from zero. */
    fun shown(pace: Double): Int = Rounding.halfAwayFromZeroToInt(pace)

    /** Applies a typed [total] (whole seconds/500 m) onto [current]; returns
     *  [current] unchanged when the total equals the shown whole number,
     *  otherwise the total clamped to [range]. */
    fun typed(total: Int, current: Double): Double =
        if (total == shown(current)) current else total.toDouble().coerceIn(range.start, range.endInclusive)

    /** A ± nudge to the next whole number: floor()+1 / ceil()-1, clamped
     *  to [range]. */
    fun nudge(current: Double, direction: Int): Double {
        // A zero direction returns current unclamped, even when it lies outside [range].
        if (direction == 0) return current
        // A fractional pace moves to its neighbouring whole number: 150.4 goes up to 151 or down
        // to 150. A whole 150.0 moves a full step, to 151 or 149.
        val next = if (direction > 0) {
            kotlin.math.floor(current) + 1.0
        } else {
            kotlin.math.ceil(current) - 1.0
        }
        // At the edges a nudge clamps to the limit. For example, 599.0 nudged up stays 599.0.
        return next.coerceIn(range.start, range.endInclusive)
    }
}
