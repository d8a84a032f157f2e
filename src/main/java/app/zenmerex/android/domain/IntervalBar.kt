package app.zenmerex.android.domain

import kotlin.math.max

/**
 * A workout reduced to a forward-progress interval bar: one [Segment] per
 * interval, with a weight for how much of the bar it fills. Pure value math.
 */
object IntervalBar {

    /** One bar segment. */
    data class Segment(
        val band: IntensityBand,
        val weight: Double,
        val fill: Int? = null,
        val glows: Boolean = false,
    )

    // MARK: - Local workout template

    /**
     * One bar per interval of the flattened [template], in order. Intervals are
     * weighted by estimated time when the whole template can be estimated.
     */
    fun steps(
        template: WorkoutTemplate,
        pb5kSeconds: Int?,
    ): List<Segment> =
        steps(
            intervals = template.flattenedIntervals(),
            weighable = WorkoutEstimate.seconds(template, pb5kSeconds) != null,
            pb5kSeconds = pb5kSeconds,
        )

    /**
     * One bar per interval captured from a running workout. Intervals are
     * weighted by estimated time only when no distance interval lacks an
     * estimate and at least one interval estimates to more than zero.
     */
    fun steps(
        intervals: List<PreparedInterval>,
        pb5kSeconds: Int?,
    ): List<Segment> {
        /**
         * Only a distance interval without an estimate disables weighting; any other interval
         * without one just gets weight 0.
         */
        val templateWeighable = intervals.none { interval ->
            interval.duration is Duration.Distance && WorkoutEstimate.seconds(interval, pb5kSeconds) == null
        } && intervals.any { (WorkoutEstimate.seconds(it, pb5kSeconds) ?: 0.0) > 0.0 }
        return steps(intervals, templateWeighable, pb5kSeconds)
    }

    private fun steps(
        intervals: List<PreparedInterval>,
        weighable: Boolean,
        pb5kSeconds: Int?,
    ): List<Segment> {
        // When the intervals are weighable, weight each by its estimated
        // seconds; otherwise fall back to equal weights so the bar never claims
        // fake precision.
        return intervals.map { interval ->
            Segment(
                band = IntensityBand.band(interval.target, interval.kind, pb5kSeconds),
                weight = if (weighable) WorkoutEstimate.seconds(interval, pb5kSeconds) ?: 0.0 else 1.0,
            )
        }
    }

    /**
     * The marker's fraction of the bar for a local workout: the bars before
     * [currentIndex] are complete, the current one is [progressInCurrent] full,
     * using the *same* weighting as the bar.
     */
    fun markerFraction(segments: List<Segment>, currentIndex: Int, progressInCurrent: Double): Double {
        // Uses shares rather than raw weights, so the marker lines up with the bar that widths()
        // laid out from the same shares.
        val shares = shares(segments.map { it.weight })
        if (shares.isEmpty()) return 0.0
        // An index past the last bar means the workout is finished.
        if (currentIndex >= shares.size) return 1.0
        // A negative index is treated as the first bar.
        val current = max(0, currentIndex)
        val done = shares.subList(0, current).sum()
        // Shares [0.25, 0.5, 0.25], index 1 and progress 0.5 give 0.25 + 0.25 = 0.5.
        val within = progressInCurrent.coerceIn(0.0, 1.0) * shares[current]
        return (done + within).coerceIn(0.0, 1.0)
    }

    /** True when the bar has more than one step. */
    fun isMultiStep(template: WorkoutTemplate, pb5kSeconds: Int?): Boolean = steps(template, pb5kSeconds).size > 1

    // MARK: - Weighting + layout

    /**
     * Normalize raw weights into fractions summing to 1. An all-zero/empty input
     * becomes an equal split; a negative or non-finite weight clamps to 0.
     */
    fun shares(weights: List<Double>): List<Double> {
        if (weights.isEmpty()) return emptyList()
        // Weights [30, -5, 90] clean to [30, 0, 90], which gives shares [0.25, 0, 0.75].
        val clean = weights.map { if (it.isFinite()) max(0.0, it) else 0.0 }
        val total = clean.sum()
        if (total <= 0) return List(clean.size) { 1.0 / clean.size }
        return clean.map { it / total }
    }

    /**
     * Pixel widths for each segment over [across] pixels minus the gaps:
     * proportional to its share, but never narrower than [minimumSegment]. Any
     * excess the minimums add is taken back by shrinking only the bars wider
     * than the floor, so the total fits the usable width. Returns an empty list
     * for no segments and all-zero widths for an unusable [across].
     */
    fun widths(shares: List<Double>, across: Double, gap: Double, minimumSegment: Double): List<Double> {
        if (shares.isEmpty()) return emptyList()
        val usable = across - gap * (shares.size - 1)
        if (usable <= 0) return List(shares.size) { 0.0 }
        // The floor never exceeds an equal split, so n floors always fit in the usable width.
        val floor = minOf(minimumSegment, usable / shares.size)
        var widths = shares.map { max(floor, usable * it) }.toMutableList()
        val over = widths.sum() - usable
        if (over > 0) {
            // Only width above the floor is given back. With shares [0.9, 0.05, 0.05], 100 px, no
            // gap and a minimum of 10, the widths [90, 10, 10] are 10 px over and become [80, 10,
            // 10].
            val room = widths.map { max(0.0, it - floor) }
            val roomTotal = room.sum()
            if (roomTotal > 0) {
                for (i in widths.indices) widths[i] -= over * (room[i] / roomTotal)
            }
        }
        return widths
    }

    /**
     * Screen x for a marker at completion [fraction] of the whole bar, given the
     * same [shares]/[widths]/[gap]. Inside a segment it interpolates across that
     * segment's width by its local share.
     */
    fun x(fraction: Double, shares: List<Double>, widths: List<Double>, gap: Double): Double {
        if (widths.isEmpty() || widths.size != shares.size) return 0.0
        val target = fraction.coerceIn(0.0, 1.0)
        var cumulative = 0.0
        var cursor = 0.0
        for (i in widths.indices) {
            val share = shares[i]
            val isLast = i == widths.size - 1
            // The last segment takes any leftover fraction, so shares that sum to slightly less
            // than 1 still place the marker on the bar.
            if (target <= cumulative + share || isLast) {
                // A zero-share segment places the marker at its right edge.
                val localFraction = if (share > 0) (target - cumulative) / share else 1.0
                return cursor + localFraction.coerceIn(0.0, 1.0) * widths[i]
            }
            cumulative += share
            cursor += widths[i] + gap
        }
        return cursor
    }
}
