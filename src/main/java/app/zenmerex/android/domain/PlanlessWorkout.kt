package app.zenmerex.android.domain

import java.time.Instant
import java.util.UUID

/**
 * The identity for ET's Planless, a placeholder [WorkoutTemplate] for the
 * surfaces that want a handle on the roll, and the conversion from a
 * generated plan to that shape.
 *
 * The placeholder below is empty; only a [template] generated from a roll
 * carries blocks.
 */
object PlanlessWorkout {
    /** The row title driving detection. */
    const val title = "ET's Planless"

    /** Stable identity (fixed UUID) of the placeholder. */
    val identity: UUID get() = placeholder.id

    /** True when [title] is the ET's Planless row. */
    fun isARoll(title: String): Boolean = title == PlanlessWorkout.title

    /**
     * The pinned catalog row: a stable identity and a title, with no blocks.
     * Executing it prescribes nothing.
     */
    val placeholder = WorkoutTemplate(
        id = UUID.fromString("0E7A1E55-0000-0000-0000-000000000001"),
        title = title,
        blocks = emptyList(),
        createdAt = Instant.EPOCH,
        updatedAt = Instant.EPOCH,
    )

    /** Hard cap on the generated interval stack. */
    const val maxIntervals = 30

    /** Generate a fresh roll for [durationMinutes] at base [targetWatts] watts. */
    fun generate(
        durationMinutes: Int,
        targetWatts: Int,
        rng: RandomNumberGenerator = SystemRandomNumberGenerator(),
    ): WorkoutTemplate {
        // The generator works in seconds, so minutes are scaled here (45 min → 2700 s);
        // maxIntervals caps the interval stack it may produce.
        val phases = PlanlessGenerator.generate(
            durationMinutes * 60,
            targetWatts,
            maxIntervals,
            rng,
        )
        return template(phases, targetWatts)
    }

    /**
     * Build a transient template from an arbitrary phase list. Each phase
     * becomes one [Block]: `Steady` → a single work step; `Intervals` → a
     * repeat block holding one work + one rest step.
     */
    fun template(phases: List<PlanlessPhase>, targetWatts: Int): WorkoutTemplate {
        // Every call mints fresh random ids, so two templates built from the same phases never
        // share block or step ids. Rest steps take only a duration, so restWatts feeds the phase
        // energy but has no place in the block.
        val blocks = phases.map { phase ->
            when (phase) {
                is PlanlessPhase.Steady -> Block(
                    id = UUID.randomUUID(),
                    repeatCount = 1,
                    entries = listOf(
                        BlockEntry.Work(UUID.randomUUID(), Target.Watts(phase.watts), Duration.Time(phase.seconds)),
                    ),
                )
                is PlanlessPhase.Intervals -> Block(
                    id = UUID.randomUUID(),
                    repeatCount = phase.reps,
                    entries = listOf(
                        BlockEntry.Work(UUID.randomUUID(), Target.Watts(phase.workWatts), Duration.Time(phase.workSeconds)),
                        BlockEntry.Rest(UUID.randomUUID(), Duration.Time(phase.restSeconds)),
                    ),
                )
            }
        }
        // A single Instant, so createdAt and updatedAt are identical.
        val now = Instant.now()
        // A new random id each call, distinct from the placeholder identity, while the title stays
        // the Planless title so isARoll still matches generated templates.
        return WorkoutTemplate(
            id = UUID.randomUUID(),
            title = title,
            blocks = blocks,
            createdAt = now,
            updatedAt = now,
            restMode = RestMode.Timed,
        )
    }
}
