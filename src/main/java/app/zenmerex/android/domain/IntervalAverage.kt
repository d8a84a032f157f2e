package app.zenmerex.android.domain

/** Interval average pace and watts; [None] when absent. */
data class IntervalAverage(
    val watts: Int,
    val paceSecondsPer500m: Double,
) {
    companion object {
        /**
         * Zero means absent, and both text and rail treat non-positive values as no value.
         */
        val None = IntervalAverage(watts = 0, paceSecondsPer500m = 0.0)
    }

    /** Plain text for a tile, honouring the user's primary metric: the
     *  bare number, or "—" when there is no value. */
    fun text(display: MetricDisplay): String = when (display) {
        MetricDisplay.Pace -> if (paceSecondsPer500m > 0)
            PaceMath.formatTenths(paceSecondsPer500m) else "—"
        else -> if (watts > 0) watts.toString() else "—"
    }

    /** The same value [text] shows, as pace seconds per 500 m for the rail:
     *  the pace rounded to tenths, or the pace equivalent of the watts.
     *  `null` when there is no usable value. */
    fun railPaceSecondsPer500m(display: MetricDisplay): Double? = when (display) {
        MetricDisplay.Pace -> if (paceSecondsPer500m > 0 && paceSecondsPer500m.isFinite())
            // Rounded half away from zero to 1 dp, like the displayed number.
            Rounding.halfAwayFromZero(paceSecondsPer500m * 10) / 10
        else null
        else -> if (watts > 0)
            // Watts are converted to pace so the rail always works in seconds per 500 m.
            PowerMath.pace500FromWatts(watts) else null
    }
}
