package app.zenmerex.android.domain

/**
 * One generated phase of the ET's Planless roll. Both shapes share this
 * single sealed type, and generated plans go through exactly one conversion
 * ([PlanlessWorkout.template]).
 */
sealed class PlanlessPhase {
    /** One continuous work interval. */
    data class Steady(val seconds: Int, val watts: Int) : PlanlessPhase()

    /**
     * `reps` × (work interval + rest), e.g. `5×4:00 @215W + 3:00 @115W`.
     * Maps to a single repeat-[Block] holding one work + one rest step.
     */
    data class Intervals(
        val reps: Int,
        val workSeconds: Int,
        val workWatts: Int,
        val restSeconds: Int,
        val restWatts: Int,
    ) : PlanlessPhase()

    /** Seconds this phase covers. */
    val totalSeconds: Int
        get() = when (val p = this) {
            is Steady -> p.seconds
            is Intervals -> p.reps * (p.workSeconds + p.restSeconds)
        }

    /** Energy this phase contributes (joules). */
    val energy: Double
        get() = when (val p = this) {
            is Steady -> p.seconds.toDouble() * p.watts.toDouble()
            is Intervals -> p.reps * (
                p.workSeconds.toDouble() * p.workWatts.toDouble() +
                    p.restSeconds.toDouble() * p.restWatts.toDouble()
                )
        }

    /** Number of intervals: 1 for a steady phase, `reps` otherwise. */
    val intervalCount: Int
        get() = when (val p = this) {
            is Steady -> 1
            is Intervals -> p.reps
        }
}
