package app.zenmerex.android.domain

/**
 * The form a workout is stored and uploaded in, so one workout always reads the same.
 */
object WorkoutIdentity {
    /** The blocks without those that row nothing: no entries, or no repeats. */
    fun canonical(blocks: List<Block>): List<Block> =
        blocks.filter { it.entries.isNotEmpty() && it.repeatCount > 0 }
}

/** This template in its stored form: canonical blocks and the saved form of its description. */
val WorkoutTemplate.canonical: WorkoutTemplate
    get() = copy(
        blocks = WorkoutIdentity.canonical(blocks),
        description = description?.let(WorkoutDescription::forSaving),
    )
