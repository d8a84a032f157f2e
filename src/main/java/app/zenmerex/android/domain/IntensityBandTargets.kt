/*
 * Places a workout Target on the intensity colour scale by converting it to a seconds-per-500 m
 * offset from the 5k best, then banding that offset. Stroke-rate targets are hatched; heart-rate
 * targets and those yielding no offset are unplaceable. Absolute pace and watts targets need a
 * recorded 5k best; percent targets fall back to the reference pace.
 */
package app.zenmerex.android.domain

import kotlin.math.pow

/** Given a Target, return the band of its primitive. */
fun IntensityBand.Companion.band(
    target: Target?,
    kind: IntervalKind = IntervalKind.Work,
    pb5kSeconds: Int?,
): IntensityBand {
    // A missing target means hatched for rest intervals, unplaceable otherwise.
    if (target == null) {
        return if (kind == IntervalKind.Rest) IntensityBand.Hatched else IntensityBand.Unplaceable
    }
    return when (target) {
        is Target.StrokeRate -> IntensityBand.Hatched
        is Target.HeartRateZone -> IntensityBand.Unplaceable
        is Target.Pace, is Target.PaceRelativeTo5k,
        is Target.Watts, is Target.WattsRelativeTo5k,
        is Target.WattsRelativeToFTP -> {
            val off = offsetSeconds(target, pb5kSeconds) ?: return IntensityBand.Unplaceable
            band(off)
        }
    }
}

/** Seconds-per-500m offset from the 5k best for a Target's primitive,
 *  or null when it cannot be placed. */
fun IntensityBand.Companion.offsetSeconds(target: Target, pb5kSeconds: Int?): Double? {
    // The 5k time is ten times the 500 m split, so 1200 s gives 120.0 s per 500 m; a zero,
    // negative or null best gives no best.
    val best = if (pb5kSeconds != null && pb5kSeconds > 0) pb5kSeconds / 10.0 else null
    return when (target) {
        is Target.PaceRelativeTo5k -> target.offsetSeconds.toDouble()
        is Target.WattsRelativeTo5k -> {
            if (target.percent <= 0) return null
            val bestVal = best ?: IntensityBand.referencePace5kSecondsPer500m
            val wattsFactor = 100.0 / target.percent
            // Pace scales as the cube root of inverse power: at 80% of 5k watts with a 120 s best,
            // 120 × (1.25^(1/3) − 1) ≈ 9.3 s slower.
            bestVal * (wattsFactor.pow(1.0 / 3.0) - 1)
        }
        is Target.WattsRelativeToFTP -> {
            if (target.percent <= 0) return null
            // Percent of FTP expressed as percent of 5k watts.
            val share = target.percent * FTPBenchmark.fractionOf5k(pb5kSeconds)
            val bestVal = best ?: IntensityBand.referencePace5kSecondsPer500m
            val wattsFactor = 100.0 / share
            bestVal * (wattsFactor.pow(1.0 / 3.0) - 1)
        }
        is Target.Pace -> {
            if (best == null || target.secondsPer500m <= 0) return null
            target.secondsPer500m - best
        }
        is Target.Watts -> {
            if (best == null || target.watts <= 0) return null
            PowerMath.pace500FromWatts(target.watts) - best
        }
        is Target.StrokeRate, is Target.HeartRateZone -> null
    }
}
