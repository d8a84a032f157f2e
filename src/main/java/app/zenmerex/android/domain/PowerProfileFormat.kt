/*
 * Formats power-profile chart text: durations, watts or pace by display mode, dates, clocks,
 * signed percents and an intensity band. Each pace string first rounds the watts and then converts
 * them through PowerMath, so the pace always matches the watt figure shown beside it.
 */
package app.zenmerex.android.domain

import java.time.Instant
import kotlin.math.abs

/** Power-profile chart formatting helpers. */
object PowerProfileFormat {
    /**
     * Only whole minutes become minutes: 120 gives "2 min", while 90 gives "90 s".
     */
    fun duration(seconds: Int): String = if (seconds >= 60 && seconds % 60 == 0) "${seconds / 60} min" else "$seconds s"

    fun value(
        watts: Double,
        display: MetricDisplay,
    ): String = if (display == MetricDisplay.Power) "${roundedWatts(watts)} W" else pace(watts)

    fun secondary(
        watts: Double,
        display: MetricDisplay,
    ): String = if (display == MetricDisplay.Power) "${pace(watts)} /500 m" else "${roundedWatts(watts)} W"

    fun pace(watts: Double): String = PaceMath.formatTenths(PowerMath.pace500FromWatts(roundedWatts(watts)))

    fun band(
        watts: Double,
        benchmark: Int?,
    ): IntensityBand? {
        // A missing or non-positive benchmark yields no band.
        if (benchmark == null || benchmark <= 0) return null
        val current = PowerMath.pace500FromWatts(roundedWatts(watts))
        // The benchmark is in tenths of a second per 500 m, so 1050 becomes 105.0 s before the
        // pace difference is banded.
        val target = benchmark / 10.0
        return IntensityBand.band(current - target)
    }

    fun date(
        date: Instant?,
        zone: String?,
    ): String = date?.let { SessionTime.date(it, zone) ?: "" } ?: ""

    fun clock(seconds: Double): String = LiveFormat.hms(seconds)
    fun clock(seconds: Int): String = LiveFormat.hms(seconds)

    fun percent(fraction: Double): String {
        val pct = Rounding.halfAwayFromZeroToInt(100 * fraction)
        // A fraction that rounds to zero, such as 0.004, shows as "±0 %". Any other value gets an
        // explicit sign, so -0.123 gives "−12 %".
        if (pct == 0) return "±0 %"
        return "${if (pct > 0) '+' else '−'}${abs(pct)} %"
    }

    fun roundedWatts(watts: Double): Int = Rounding.halfAwayFromZeroToInt(watts)
}
