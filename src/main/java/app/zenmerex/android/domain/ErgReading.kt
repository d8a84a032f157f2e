package app.zenmerex.android.domain

import kotlin.math.max

// One sample of the cumulative live counters, read together with the arrival time of the packet
// that carried them. The arrival time lets readings from different clocks be compared.
data class ErgReading(
    /** When the packet arrived — the shared timeline. Null for a reading that is compared, not anchored. */
    val arrivedAt: Double?,
    /** Cumulative time on the ERG's clock. */
    val ergSeconds: Double,
    /** Elapsed on the ERG's clock since its last total drop — the clock that resets at every interval. */
    val intervalSeconds: Double,
    /** Cumulative metres. */
    val metres: Double,
    /** Metres in the current interval — resets with [intervalSeconds]. */
    val intervalMetres: Double,
    val watts: Int,
    val strokeRate: Int,
    val heartRate: Int,
) {
    /**
     * What the erg produced since an earlier reading, both cumulative and measured on its own clock.
     */
    fun stretch(sinceErgSeconds: Double, metres: Double): Stretch =
        // Clamped at 0 so a stretch is never negative.
        Stretch(seconds = max(0.0,ergSeconds - sinceErgSeconds), metres = max(0.0,this.metres - metres))

    /**
     * Example: a reading at 300 s and 1,200 m, stretched from 240 s and 1,000 m, gives 60 s and
     * 200 m. An earlier reading as baseline gives 0 for each.
     */
    data class Stretch(val seconds: Double, val metres: Double)
}
