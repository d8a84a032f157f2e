package app.zenmerex.android.domain

import kotlin.math.pow

/**
 * Power math: pure conversions between wattage and pace-per-500m — the C2
 * fixed-exponent model (`/500m = (2.80 / W)^(1/3)`), plus the
 * workout-level average as a time-weighted 4th-power mean of the work laps.
 */
object PowerMath {
    /** Above any realizable erg output. */
    const val implausibleWatts = 10_000.0

    /** Exponent of the power-weighted average. */
    const val smartExponent = 4.0

    /** One work allocation row: prescribed target watts + allocated seconds. */
    data class Lap(
        val watts: Int,
        val seconds: Double,
    )

    /** C2 standard conversion: average watts at a 500 m pace. */
    fun avgWattsFromPace500(paceSecondsPer500m: Double): Int {
        if (paceSecondsPer500m <= 0) return 0
        /**
         * Pace becomes speed first: 120 s/500 m → 4.1667 m/s → 2.80 × 72.34 ≈ 203 W.
         */
        return avgWattsFromSpeed(500.0 / paceSecondsPer500m)
    }

    /** C2 standard conversion: average watts at a speed in m/s. */
    fun avgWattsFromSpeed(metersPerSecond: Double): Int {
        if (metersPerSecond <= 0) return 0
        return plausible(2.80 * metersPerSecond.pow(3.0))
    }

    /** C2 standard conversion from total elapsed seconds + total distance. */
    fun avgWattsFromSplit(
        timeSeconds: Double,
        distanceMeters: Double,
    ): Int {
        if (timeSeconds <= 0 || distanceMeters <= 0) return 0
        // Same as 2.80 × (d/t)³ from totals: 2000 m in 480 s → 4.1667 m/s → 203 W.
        return plausible(2.80 * distanceMeters.pow(3.0) / timeSeconds.pow(3.0))
    }

    /**
     * Exact (unrounded) twin of [avgWattsFromPace500]; 0.0 when the result
     * is not plausible erg watts.
     */
    fun exactWattsFromPace500(paceSecondsPer500m: Double): Double {
        if (paceSecondsPer500m <= 0) return 0.0
        val watts = 2.80 * (500.0 / paceSecondsPer500m).pow(3.0)
        // Same plausibility bounds as plausible(), but the value stays unrounded.
        return if (watts.isFinite() && watts > 0 && watts < implausibleWatts) watts else 0.0
    }

    /** Inverse conversion: pace-per-500m (seconds) at a watts target. */
    fun pace500FromWatts(watts: Int): Double {
        if (watts <= 0) return 0.0
        // 203 W → cbrt(72.5) ≈ 4.169 m/s → ≈ 119.9 s; the integer watts keep a round trip from
        // returning the exact pace.
        return 500.0 / Math.cbrt(watts / 2.80)
    }

    /** Speed (m/s) at a watts target — inverse of [avgWattsFromSpeed]. */
    fun speedFromWatts(watts: Int): Double {
        if (watts <= 0) return 0.0
        return Math.cbrt(watts / 2.80)
    }

    /**
     * Workout-level average power:
     *
     *   (Σ Wᵢ^4 · tᵢ / T)^(1/4)
     *
     * over the laps with plausible positive watts and positive seconds.
     *
     * Returns null if there is no such lap or the result is not plausible.
     */
    fun smartAvgWatt(laps: List<Lap>): Int? {
        var weighted = 0.0
        var seconds = 0.0
        for (lap in laps) {
            val w = lap.watts.toDouble()
            // Skipped laps add nothing to T as well, so invalid rows never dilute the average.
            if (w <= 0 || w >= implausibleWatts || lap.seconds <= 0) continue
            weighted += lap.seconds * w.pow(smartExponent)
            seconds += lap.seconds
        }
        // Null when no lap qualified, including an empty list.
        if (seconds <= 0) return null
        // 60 s at 300 W plus 60 s at 100 W gives (4.1e9)^(1/4) ≈ 253 W, not the arithmetic 200 W;
        // hard laps weigh more.
        val average = (weighted / seconds).pow(1.0 / smartExponent)
        return if (average.isFinite() && average > 0 && average < implausibleWatts) {
            Rounding.halfAwayFromZeroToInt(average)
        } else {
            null
        }
    }

    /** Round to `Int` only if the value is plausible erg watts; else 0. */
    internal fun plausible(watts: Double): Int =
        if (watts.isFinite() && watts > 0 && watts < implausibleWatts) Rounding.halfAwayFromZeroToInt(watts) else 0
}
