/*
 * Holds a serializable workout plan as a list of repeated blocks. flattenedIntervals expands those
 * blocks into an ordered list of prepared intervals, and the target-pace average and the
 * scalable-target lookup both read from that list. onErg returns a copy bound to a given erg,
 * swapping the id when BenchmarkWorkouts recognises it.
 */
package app.zenmerex.android.domain

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class WorkoutTemplate(
    @Serializable(with = UUIDSerializer::class)
    val id: UUID,
    val title: String,
    val blocks: List<Block>,
    @Serializable(with = InstantSerializer::class)
    val createdAt: Instant,
    @Serializable(with = InstantSerializer::class)
    val updatedAt: Instant,
    val restMode: RestMode = RestMode.Timed,
    val ergType: ErgType = ErgType.Rower,
    val isPlanless: Boolean = false,
    val resolvesErgAtStart: Boolean = false,
    val description: String? = null,
) {
    /**
     * Sums repeatCount times the number of Work entries over Main blocks only; for example, 4
     * repeats of two work entries and one rest gives 8, and a negative repeat count contributes
     * nothing.
     */
    val mainIntervalCount: Int
        get() = blocks
            .filter { it.role == SegmentRole.Main }
            .sumOf { block ->
                block.repeatCount.coerceAtLeast(0) * block.entries.count { entry -> entry is BlockEntry.Work }
            }

    val ergLabel: String get() = ergType.label
    val restModeLabel: String get() = if (restMode == RestMode.Timed) "Timed rest" else "Until-ready rest"
    /**
     * A block with rest entries but a repeat count of zero or less never runs, so it does not
     * count.
     */
    val hasRest: Boolean
        get() = blocks.any { block ->
            block.repeatCount > 0 && block.entries.any { it is BlockEntry.Rest }
        }

    /** Average displayed target pace of the main work intervals that have one; null when none has. */
    fun averageTargetPace(pb5kSeconds: Int?): Double? {
        val paces = flattenedIntervals()
            .filter { interval -> interval.kind == IntervalKind.Work && interval.role == SegmentRole.Main }
            .mapNotNull { interval -> interval.target?.displayPace500(pb5kSeconds) }
        // Intervals with no target, or whose displayPace500 is null, are left out of the average
        // rather than counted as zero.
        return if (paces.isEmpty()) null else paces.sum() / paces.size
    }

    fun flattenedIntervals(): List<PreparedInterval> {
        val result = mutableListOf<PreparedInterval>()
        var index = 0
        for (block in blocks) {
            repeat(block.repeatCount.coerceAtLeast(0)) {
                for (entry in block.entries) {
                    val kind = when (entry) {
                        is BlockEntry.Work -> IntervalKind.Work
                        is BlockEntry.Rest -> IntervalKind.Rest
                    }
                    val target = when (entry) {
                        is BlockEntry.Work -> entry.target
                        is BlockEntry.Rest -> null
                    }
                    // In Undefined rest mode, each rest interval is open-ended, whatever duration
                    // its entry holds.
                    val duration = if (kind == IntervalKind.Rest && restMode == RestMode.Undefined) {
                        Duration.Open
                    } else {
                        entry.duration
                    }
                    // The index keeps counting across blocks and repeats, and every call makes new
                    // random UUIDs, so the ids differ between calls.
                    result += PreparedInterval(UUID.randomUUID(), index++, kind, target, duration, block.role)
                }
            }
        }
        return result
    }

    fun onErg(erg: ErgType): WorkoutTemplate {
        val benchmark = BenchmarkWorkouts.test(id)
        // Ids that are not benchmark ids are kept unchanged.
        val targetId = benchmark?.let { BenchmarkWorkouts.id(it, erg) } ?: id
        return copy(id = targetId, ergType = erg, resolvesErgAtStart = false)
    }

    /** Whether any interval has a watts or pace target. */
    val hasScalableTarget: Boolean get() = firstScalableTarget != null

    /**
     * Rebuilds the flattened list on every read and returns the earliest target of the five watts
     * or pace kinds.
     */
    val firstScalableTarget: Target?
        get() = flattenedIntervals()
            .mapNotNull { it.target }
            .firstOrNull {
                it is Target.Watts ||
                    it is Target.WattsRelativeTo5k ||
                    it is Target.WattsRelativeToFTP ||
                    it is Target.Pace ||
                    it is Target.PaceRelativeTo5k
            }
}
