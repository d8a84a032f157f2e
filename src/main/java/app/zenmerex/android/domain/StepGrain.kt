package app.zenmerex.android.domain

import kotlin.math.ln
import kotlin.math.pow

/**
 * Log-spaced ranges + snap ladders — the model behind the step rows' sliders. Spaced
 * progressions give fine control near short/low values and still reach long intervals.
 */
internal object StepGrain {
    const val MIN_WORK_SECONDS = 20
    const val MIN_WORK_METERS = 100

    /** Slider range per kind. The minimums (20 s / 100 m) apply only to *work* parts; relief may
     *  be shorter. */
    fun range(kind: StepDurationKind, work: Boolean = false): ClosedFloatingPointRange<Double> = when (kind) {
        StepDurationKind.Time -> (if (work) MIN_WORK_SECONDS.toDouble() else 5.0)..900.0
        StepDurationKind.Distance -> 100.0..10_000.0
        StepDurationKind.Free -> 0.0..1.0
    }

    fun fittedToWork(duration: Duration): Duration = when (duration) {
        is Duration.Time -> if (duration.seconds < MIN_WORK_SECONDS)
            // Only raises short values to the work minimum; long values pass through unchanged.
            Duration.Time(MIN_WORK_SECONDS) else duration
        is Duration.Distance -> if (duration.meters < MIN_WORK_METERS)
            Duration.Distance(MIN_WORK_METERS) else duration
        Duration.Open -> duration
    }

    /** Log-spaced value for slider position [t] in 0…1. */
    fun value(t: Double, kind: StepDurationKind, work: Boolean = false): Double {
        val r = range(kind, work)
        val (lo, hi) = r.start to r.endInclusive
        // Example: relief Time (5…900) at t = 0.5 gives 5 × √180 ≈ 67.1 s. Positions outside 0…1
        // pin to the range ends.
        return lo * (hi / lo).pow(t.coerceIn(0.0, 1.0))
    }

    /** Inverse: this slider position (0…1) for a value. */
    fun position(value: Double, kind: StepDurationKind, work: Boolean = false): Double {
        val r = range(kind, work)
        val (lo, hi) = r.start to r.endInclusive
        // Free's range starts at 0, where the log is undefined, so its position is always 0.
        if (hi <= lo || lo <= 0) return 0.0
        // Example: 60 s on 5…900 gives ln 12 / ln 180 ≈ 0.48. Values outside the range pin to 0 or
        // 1.
        return ln(value.coerceIn(lo, hi) / lo) / ln(hi / lo)
    }

    /** Snap a raw value to a tidy resolution: 5 s below one minute, 15 s below five minutes,
     *  30 s beyond; 25 m below 500 m, 50 m below 2000 m, 100 m beyond. */
    fun snap(raw: Double, kind: StepDurationKind): Int = when (kind) {
        StepDurationKind.Time -> when {
            // Example: 47 s gives 9.4, which rounds to 9, so 45 s. 137 s gives 137 / 15 ≈ 9.13, so
            // 135 s.
            raw < 60 -> Rounding.halfAwayFromZeroToInt(raw / 5) * 5
            raw < 300 -> Rounding.halfAwayFromZeroToInt(raw / 15) * 15
            else -> Rounding.halfAwayFromZeroToInt(raw / 30) * 30
        }
        StepDurationKind.Distance -> when {
            raw < 500 -> Rounding.halfAwayFromZeroToInt(raw / 25) * 25
            raw < 2000 -> Rounding.halfAwayFromZeroToInt(raw / 50) * 50
            else -> Rounding.halfAwayFromZeroToInt(raw / 100) * 100
        }
        StepDurationKind.Free -> 0
    }

    /** Fixed-grain nudge from an existing value in [direction], clamped to the range. */
    fun nudge(value: Int, direction: Int, kind: StepDurationKind, work: Boolean = false): Int {
        val step = when (kind) {
            StepDurationKind.Time -> 5
            StepDurationKind.Distance -> 25
            StepDurationKind.Free -> return value
        }
        val r = range(kind, work)
        // The clamp uses the kind's range, so a work Time value never nudges below 20 s.
        return (value + direction * step).coerceIn(r.start.toInt(), r.endInclusive.toInt())
    }

    data class Landmark(val label: String, val at: Double)

    /** Marks presets on a slider so an exact value is one tap. Positioned logarithmically to match
     *  the spaced scale. */
    fun landmarks(kind: StepDurationKind, work: Boolean = false): List<Landmark> {
        val marks = when (kind) {
            // Work marks start at 20 because 5 s lies below the work range and would sit clamped
            // at position 0.
            StepDurationKind.Time ->
                if (work) listOf(20, 60, 120, 300, 900) else listOf(5, 30, 120, 300, 900)
            StepDurationKind.Distance -> listOf(100, 250, 1000, 2500, 10_000)
            StepDurationKind.Free -> emptyList()
        }
        return marks.map { Landmark(label(it, kind), position(it.toDouble(), kind, work)) }
    }

    fun label(value: Int, kind: StepDurationKind): String = when (kind) {
        // Example: 45 gives "45s"; 60 and above use minutes and seconds.
        StepDurationKind.Time -> if (value < 60) "${value}s" else LiveFormat.mmss(value.toDouble())
        StepDurationKind.Distance -> DistanceDisplay.groupedMetres(value)
        StepDurationKind.Free -> ""
    }
}
