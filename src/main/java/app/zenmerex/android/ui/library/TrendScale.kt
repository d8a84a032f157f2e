package app.zenmerex.android.ui.library

private class TrendScale(
    values: List<Double>,
    private val higherIsBetter: Boolean,
    unit: Double?,
) {
    /**
     * With no values the axis is built from 0.0 to 0.0.
     */
    val axis = TrendAxis.of(values.minOrNull() ?: 0.0, values.maxOrNull() ?: 0.0, unit)
    private val floorW = axis.floor
    /**
     * At least 1.0, so an axis whose floor equals its ceiling (a single value) never divides by
     * zero.
     */
    private val span = (axis.ceiling - axis.floor).coerceAtLeast(1.0)

    /** 0..1 chart position; with higherIsBetter the best value is at the top. */
    fun fraction(value: Double): Double {
        val up = (value - floorW) / span
        return if (higherIsBetter) up else 1.0 - up
    }

    /** The actual value at evenly spaced vertical tick position [t] (0 top ... 1 bottom). */
    fun tickAt(t: Double): Double = if (higherIsBetter) floorW + span - span * t else floorW + span * t
}
