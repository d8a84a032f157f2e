package app.zenmerex.android.domain

/** Colour band for a signed offset from best-5k seconds-per-500 m.
 *  Positive = slower than 5k, negative = faster. */
enum class IntensityBand(val raw: String) {
    Hatched("hatched"),
    Grey("grey"),
    Blue("blue"),
    Green("green"),
    Lime("lime"),
    Orange("orange"),
    Red("red"),

    /** Target cannot be placed on the colour ramp. */
    Unplaceable("unplaceable");

    companion object {
        /** Fast end of the ramp (seconds per 500 m from 5k pace). */
        const val rampFastBound: Double = -15.0

        /** Slow end of the ramp (seconds per 500 m from 5k pace). */
        const val rampSlowBound: Double = 45.0

        /** 5k pace (seconds per 500 m) assumed when no 5k best is recorded. */
        const val referencePace5kSecondsPer500m: Double = 120.0

        /** The six placed bands, slowest to fastest. */
        val colourRamp: List<IntensityBand> = listOf(Grey, Blue, Green, Lime, Orange, Red)

        fun fromRaw(raw: String): IntensityBand? = entries.firstOrNull { it.raw == raw }

        /** Band for an offset; non-finite offsets are unplaceable. */
        fun band(offsetSeconds: Double): IntensityBand {
            if (!offsetSeconds.isFinite()) return Unplaceable
            return when {
                // Each band excludes its fast edge: exactly 25 is Blue, exactly 0 is Orange,
                // exactly -3 is Red.
                offsetSeconds > 25 -> Grey
                offsetSeconds > 12 -> Blue
                offsetSeconds > 4 -> Green
                offsetSeconds > 0 -> Lime
                offsetSeconds > -3 -> Orange
                else -> Red
            }
        }

        /** Unit-interval rail position of an offset-from-5k (seconds):
         *  each band of [colourRamp] gets an equal-width lane, with the
         *  offset interpolated linearly inside its band's edges. The offset
         *  is clamped to [rampFastBound]..[rampSlowBound]; non-finite
         *  offsets map to 0.0. */
        fun rampPosition(offsetSeconds: Double): Double {
            // Non-finite offsets sit at the slow end of the rail.
            if (!offsetSeconds.isFinite()) return 0.0
            // Seven edges, slow to fast: 45, 25, 12, 4, 0, -3, -15. Consecutive pairs bound the
            // six lanes.
            val boundaries = listOf(rampSlowBound) +
                colourRamp.mapNotNull { it.fastEdgeOffsetSeconds } +
                listOf(rampFastBound)
            val clamped = offsetSeconds.coerceIn(rampFastBound, rampSlowBound)
            val bands = colourRamp.size.toDouble()
            for (i in 0 until boundaries.size - 1) {
                val slow = boundaries[i]
                val fast = boundaries[i + 1]
                // The last lane also takes anything left over, so the loop always returns.
                val inBand = clamped >= fast || i == boundaries.size - 2
                if (!inBand) continue
                val span = slow - fast
                val withinBand = if (span > 0) ((slow - clamped) / span).coerceIn(0.0, 1.0) else 0.0
                // E.g. offset 8 falls in lane 2 (12..4): (12-8)/8 = 0.5, so (2 + 0.5) / 6 ≈ 0.417.
                return (i + withinBand) / bands
            }
            return 1.0
        }
    }

    /**
     * Hatched and Unplaceable have no lane on the colour ramp.
     */
    val isPlaced: Boolean get() = when (this) {
        Hatched, Unplaceable -> false
        else -> true
    }

    /** Fast-edge offset-from-5k (s/500 m) of this band — the boundary
     *  below which the next faster band takes over.
     *  `null` for Red and the unplaced bands. */
    val fastEdgeOffsetSeconds: Double? get() = when (this) {
        // Must match the thresholds in band(offsetSeconds), or rail lanes and colours disagree.
        Grey -> 25.0
        Blue -> 12.0
        Green -> 4.0
        Lime -> 0.0
        Orange -> -3.0
        Hatched, Red, Unplaceable -> null
    }
}
