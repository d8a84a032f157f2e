package app.zenmerex.android.domain

import kotlin.math.abs
import kotlin.math.pow

/**
 * Scales the *effective work intensity* of an interval template by an effort ratio.
 *
 * Values above 1.0 mean the athlete went harder than requested; below 1.0, softer. Every absolute
 * power value is multiplied by this ratio, and pace targets are scaled by [paceFactor].
 */
data class EffortAdjustment(val ratio: Double) {

    /** Adjusted output as a percentage of target — 100 is unchanged, 78 means "output was 78% of target". */
    val percent: Int get() = Rounding.halfAwayFromZeroToInt(ratio * 100)

    /**
     * Tolerance of 0.005 covers ratios whose percent rounds to 100, since percents within 0.5 of
     * 100 round to 100, so "normal" agrees with the displayed 100%.
     */
    val isNormal: Boolean get() = abs(ratio - 1.0) < 0.005

    /**
     * A harder effort shows up as a *faster* split, not more watts: split ∝ P^(-1/3). Scale the
     * PB-derived pace target by this factor.
     */
    val paceFactor: Double get() = ratio.pow(-1.0 / 3.0)

    /** A pace target after applying the effort-adjustment factor. */
    fun adjustedPacePer500(fromPBPace: Double): Double = fromPBPace * paceFactor

    /**
     * Scale every work leg in [template] to reflect actual demonstrated effort. Rest legs are left
     * untouched.
     *
     * [pb5kSeconds] is the athlete's 5k PB (needed to anchor PaceRelativeTo5k targets to an absolute pace).
     * Pass null when not available — such targets are left unscaled.
     */
    fun apply(template: WorkoutTemplate, pb5kSeconds: Int?): WorkoutTemplate {
        // Returns the same template instance, so rounding never nudges targets when there is
        // nothing to adjust.
        if (isNormal) return template
        val blocks = template.blocks.map { block ->
            val entries = block.entries.map { entry ->
                when (entry) {
                    is BlockEntry.Work -> entry.copy(target = entry.target?.let { scaledTarget(it, pb5kSeconds) })
                    is BlockEntry.Rest -> entry
                }
            }
            block.copy(entries = entries)
        }
        return template.copy(blocks = blocks)
    }

    /**
     * Relative-watt percents round half away from zero: 95 × 1.1 = 104.5 becomes 105.
     */
    fun scaledTarget(target: Target, pb5kSeconds: Int?): Target = when (target) {
        // Power targets scale directly by the ratio.
        is Target.Watts -> Target.Watts(Rounding.halfAwayFromZeroToInt(target.watts * ratio))
        is Target.WattsRelativeTo5k ->
            Target.WattsRelativeTo5k(Rounding.halfAwayFromZeroToInt(target.percent * ratio))
        is Target.WattsRelativeToFTP ->
            Target.WattsRelativeToFTP(Rounding.halfAwayFromZeroToInt(target.percent * ratio))
        // Absolute pace targets scale by the pace factor.
        is Target.Pace -> Target.Pace(target.secondsPer500m * paceFactor)
        // Derive the PB pace per 500m from the 5k time, adjust it by effort, then add the offset.
        is Target.PaceRelativeTo5k ->
            if (pb5kSeconds != null && pb5kSeconds > 0)
                // A 5k is ten 500m segments, so the PB time over 10 is its average split. A 1200s
                // PB gives 120s; ratio 1.2 gives factor ≈0.941, so ≈112.9s plus the offset, which
                // is added unscaled.
                Target.Pace(pb5kSeconds / 10.0 * paceFactor + target.offsetSeconds)
            else target
        is Target.StrokeRate -> target
        is Target.HeartRateZone -> target
    }

    companion object {
        /**
         * Ratio 1.0 makes isNormal true, so apply returns its input unchanged.
         */
        val normal = EffortAdjustment(1.0)

        /** Lower bound for an adjusted pace, in seconds per 500m. */
        const val minAdjustedPacePer500m = 40.0

        /**
         * Raw effort ratio from an adjusted average pace vs the PB pace — `(pbPace/adjustedPace)^3`,
         * since power scales with the cube of speed (a lower split means harder). `> 1` = above PB,
         * `< 1` = below. Returns 1.0 when either pace is not positive.
         */
        fun ratio(adjustedPace: Double, pbPace: Double): Double =
            if (adjustedPace <= 0 || pbPace <= 0) 1.0
            else (pbPace / adjustedPace).pow(3.0)

        /** Lower bound for the effort ratio. */
        const val minRatio = 0.7
    }
}
