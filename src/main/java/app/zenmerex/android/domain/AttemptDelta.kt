package app.zenmerex.android.domain

import kotlin.math.abs

/** Side-by-side delta rendering. */
object AttemptDelta {

    /**
     * Whole-unit difference (theirs − mine) plus a polarity. The polarity is carried as a boolean,
     * not a colour, so the view decides how to show it.
     */
    data class Value(
        /** Signed whole-unit difference; a sign plus the magnitude, or just the magnitude when zero. */
        val text: String,
        /** Whether the comparison reads favourably; null when the difference is zero. */
        val better: Boolean?,
    )

    /**
     * Per metric: for time a lower value is better, for power and distance a higher one. Null when
     * either attempt is missing the metric, or when the metric is not one of these.
     */
    fun of(metric: String?, mine: Double?, theirs: Double?): Value? {
        if (mine == null || theirs == null) return null
        /**
         * Rounded before the zero check, so a gap under half a unit reads as 0 with no polarity;
         * e.g. theirs 180.4, mine 180.0 gives 0.
         */
        val delta = Rounding.halfAwayFromZeroToInt(theirs - mine)
        val magnitude = abs(delta)
        return when (metric) {
            // Elapsed: a shorter time is better.
            "time" -> value(delta, sec(magnitude), false)
            // Power, like distance, a whole-number magnitude; a higher mean watts is better.
            "power" -> value(delta, PowerDisplay.string(magnitude), true)
            "distance" -> value(delta, DistanceDisplay.string(magnitude), true)
            else -> null
        }
    }

    /** Signs non-zero deltas and decides whether the direction is the favourable one. */
    private fun value(delta: Int, magnitude: String, higherIsBetter: Boolean): Value {
        // Zero carries neither sign nor polarity.
        if (delta == 0) return Value(magnitude, null)
        // For time, theirs 5 seconds longer gives "+5s" with better false; for power the same
        // delta gives better true.
        return Value(
            text = if (delta > 0) "+$magnitude" else "\u2212$magnitude", // −, the real minus
            better = (delta > 0) == higherIsBetter,
        )
    }

    /** Elapsed-time formatting: "M:SS" from one minute up, otherwise "Ns". */
    private fun sec(totalSeconds: Int): String {
        // 125 gives "2:05"; 45 gives "45s".
        val m = totalSeconds / 60
        val s = totalSeconds % 60
        return if (m > 0) "$m:${s.toString().padStart(2, '0')}" else "${s}s"
    }
}
