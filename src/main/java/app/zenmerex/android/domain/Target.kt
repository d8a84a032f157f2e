/*
 * Models one interval's intensity target as an absolute pace, absolute watts, a value relative to
 * a 5 km personal best, a stroke rate or a heart-rate zone, and turns it into numbers and display
 * strings. Relative targets resolve only against a positive 5 km time in seconds. The resolve
 * methods feed the display methods, which feed intensityString; plannedString and
 * otherIntensityString build on that. Each accessor at the end exposes one case's value and yields
 * null for every other case.
 */
package app.zenmerex.android.domain

import kotlinx.serialization.Serializable

@Serializable(with = TargetSerializer::class)
sealed class Target {
    data class Pace(val secondsPer500m: Double) : Target()
    data class PaceRelativeTo5k(val offsetSeconds: Int) : Target()
    data class Watts(override val watts: Int) : Target()
    data class WattsRelativeTo5k(val percent: Int) : Target()
    data class WattsRelativeToFTP(val percent: Int) : Target()
    data class StrokeRate(val rate: Int) : Target()
    data class HeartRateZone(val zone: HRZone) : Target()

    val authoredDescription: String
        get() = when (this) {
            is Pace -> "${LiveFormat.mmss(secondsPer500m)} /500 m"
            is PaceRelativeTo5k -> {
                // Zero gets no sign, and a negative offset already carries its own minus.
                val sign = if (offsetSeconds > 0) "+" else ""
                "${sign}${offsetSeconds} s on 5 km pace"
            }
            is Watts -> PowerDisplay.string(watts)
            is WattsRelativeTo5k -> "$percent % of 5 km"
            is WattsRelativeToFTP -> "$percent % of FTP"
            is StrokeRate -> "r$rate"
            is HeartRateZone -> "Z${zone.rawValue}"
        }

    // A 5 km time split into ten 500 m pieces gives the average 500 m pace.
    fun resolvedPaceSecondsPer500m(pb5kSeconds: Int?): Double? = when (this) {
        is Pace -> secondsPer500m
        is PaceRelativeTo5k -> (pb5kSeconds ?: 0).takeIf { it > 0 }?.let { it / 10.0 + offsetSeconds }
        is Watts -> null
        is WattsRelativeTo5k -> null
        is WattsRelativeToFTP -> null
        is StrokeRate -> null
        is HeartRateZone -> null
    }

    /**
     * Like resolvedPaceSecondsPer500m, this returns null when the 5 km time is null, zero or
     * negative, and for every non-power case.
     */
    fun resolvedWatts(pb5kSeconds: Int?): Int? = when (this) {
        is Pace -> null
        is PaceRelativeTo5k -> null
        is Watts -> watts
        is WattsRelativeTo5k -> (pb5kSeconds ?: 0).takeIf { it > 0 }?.let { pb5k ->
            val fiveKWatts = PowerMath.avgWattsFromPace500(pb5k / 10.0)
            // The percent scales the integer 5 km watts, so for 80 and 200 W this yields 160.
            Rounding.halfAwayFromZeroToInt(fiveKWatts.toDouble() * percent / 100.0)
        }
        is WattsRelativeToFTP -> (pb5kSeconds ?: 0).takeIf { it > 0 }?.let { pb5k ->
            val exactFtpWatts = PowerMath.exactWattsFromPace500(pb5k / 10.0) *
                FTPBenchmark.fractionOf5k(pb5k) * percent / 100.0
            // Rounding happens once, after the exact watts have been scaled by FTPBenchmark's
            // fraction and the percent.
            Rounding.halfAwayFromZeroToInt(exactFtpWatts)
        }
        is StrokeRate -> null
        is HeartRateZone -> null
    }

    /**
     * A pace target falls back to watts derived from its resolved pace.
     */
    fun displayWatts(pb5kSeconds: Int?): Int? =
        resolvedWatts(pb5kSeconds) ?: resolvedPaceSecondsPer500m(pb5kSeconds)?.let { PowerMath.avgWattsFromPace500(it) }

    /**
     * Pace wins over watts, so only watts targets go through PowerMath.pace500FromWatts.
     */
    fun displayPace500(pb5kSeconds: Int?): Double? {
        resolvedPaceSecondsPer500m(pb5kSeconds)?.let { return it }
        return resolvedWatts(pb5kSeconds)?.let { PowerMath.pace500FromWatts(it) }
    }

    fun intensityString(pb5kSeconds: Int?, display: MetricDisplay): String? {
        // Stroke rate and zone return early, whatever metric is chosen for display.
        strokeRate?.let { return "r$it" }
        heartRateZone?.let { return "Z${it.rawValue}" }
        return when (display) {
            MetricDisplay.Pace -> displayPace500(pb5kSeconds)?.let { "${LiveFormat.mmss(it)} /500 m" }
            MetricDisplay.Power -> displayWatts(pb5kSeconds)?.let { PowerDisplay.string(it) }
        }
    }

    /**
     * Only relative targets have a short authored label.
     */
    val authoredShort: String?
        get() = when (this) {
            is PaceRelativeTo5k -> when {
                offsetSeconds == 0 -> "5k"
                // An offset of -5 gives "5k-5" in the else branch through the number's own sign.
                offsetSeconds > 0 -> "5k+$offsetSeconds"
                else -> "5k${offsetSeconds}"
            }
            is WattsRelativeTo5k -> "5k ${CompletionDisplay.percent(percent)}"
            is WattsRelativeToFTP -> "FTP ${CompletionDisplay.percent(percent)}"
            is Pace -> null
            is Watts -> null
            is StrokeRate -> null
            is HeartRateZone -> null
        }

    /**
     * Both present give "authored (resolved)", for example "5k+3" followed by the resolved pace in
     * brackets; otherwise whichever exists is returned.
     */
    fun plannedString(pb5kSeconds: Int?, display: MetricDisplay): String? {
        val resolved = intensityString(pb5kSeconds, display)
        val authored = authoredShort ?: return resolved
        resolved ?: return authored
        return "$authored ($resolved)"
    }

    /**
     * Gives the intensity in the metric not being displayed. It returns null for rate and zone
     * targets, and for an absolute pace or watts target whose displayed metric is not its own.
     */
    fun otherIntensityString(pb5kSeconds: Int?, display: MetricDisplay): String? {
        if (strokeRate != null || heartRateZone != null) return null
        if (this is Pace && display == MetricDisplay.Power) return null
        if (this is Watts && display == MetricDisplay.Pace) return null
        val other = if (display == MetricDisplay.Pace) MetricDisplay.Power else MetricDisplay.Pace
        return intensityString(pb5kSeconds, other)
    }

    val paceSecondsPer500m: Double? get() = when (this) {
        is Pace -> secondsPer500m
        else -> null
    }

    val paceRelativeTo5kSeconds: Int? get() = when (this) {
        is PaceRelativeTo5k -> offsetSeconds
        else -> null
    }

    /**
     * Only Watts overrides this, so every other case reads null.
     */
    open val watts: Int? get() = null

    val wattsPercentOf5k: Int? get() = when (this) {
        is WattsRelativeTo5k -> percent
        else -> null
    }

    val wattsPercentOfFTP: Int? get() = when (this) {
        is WattsRelativeToFTP -> percent
        else -> null
    }

    val strokeRate: Int? get() = when (this) {
        is StrokeRate -> rate
        else -> null
    }

    val heartRateZone: HRZone? get() = when (this) {
        is HeartRateZone -> zone
        else -> null
    }
}
