package app.zenmerex.android.domain

/**
 * Planned time of a workout, a block or one interval. A time duration counts as written; a
 * distance is timed at the interval's target pace, else at the 5 km pace (5 km time / 10).
 * Open durations (and rests under [RestMode.Undefined]) have no planned time and count nothing.
 * Null when a distance can't be timed, or when nothing adds up to a time.
 */
object WorkoutEstimate {
    fun seconds(template: WorkoutTemplate, pb5kSeconds: Int?): Double? =
        total(template.flattenedIntervals().map { it.duration to it.target }, pb5kSeconds)

    /** The whole block, every repeat included. */
    fun seconds(block: Block, restMode: RestMode, pb5kSeconds: Int?): Double? {
        val once = block.entries.map { entry ->
            when (entry) {
                is BlockEntry.Work -> entry.duration to entry.target
                is BlockEntry.Rest ->
                    (if (restMode == RestMode.Undefined) Duration.Open else entry.duration) to null
            }
        }
        return total(List(block.repeatCount.coerceAtLeast(0)) { once }.flatten(), pb5kSeconds)
    }

    fun seconds(interval: PreparedInterval, pb5kSeconds: Int?): Double? =
        total(listOf(interval.duration to interval.target), pb5kSeconds)

    /** The template's estimate in whole minutes, rounded. */
    fun minutes(template: WorkoutTemplate, pb5kSeconds: Int?): Int? =
        seconds(template, pb5kSeconds)?.let { Rounding.halfAwayFromZeroToInt(it / 60.0) }

    private fun total(parts: List<Pair<Duration, Target?>>, pb5kSeconds: Int?): Double? {
        var sum = 0.0
        for ((duration, target) in parts) {
            sum += when (duration) {
                is Duration.Time -> duration.seconds.toDouble()
                is Duration.Distance -> duration.meters / 500.0 * (pace500(target, pb5kSeconds) ?: return null)
                Duration.Open -> 0.0
            }
        }
        return sum.takeIf { it > 0 }
    }

    private fun pace500(target: Target?, pb5kSeconds: Int?): Double? =
        target?.displayPace500(pb5kSeconds)
            ?: pb5kSeconds?.takeIf { it > 0 }?.let { it / 10.0 }
}
