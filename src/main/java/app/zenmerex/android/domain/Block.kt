package app.zenmerex.android.domain

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class Block(
    @Serializable(with = UUIDSerializer::class)
    val id: UUID,
    val repeatCount: Int,
    val entries: List<@Serializable(with = BlockEntrySerializer::class) BlockEntry>,
    /** Workout role of the block. Defaults to Main when absent. */
    val role: SegmentRole = SegmentRole.Main
) {
    /**
     * A negative repeat count counts as zero. For example, 3 repeats of 2 entries give 6, and -1
     * repeats give 0.
     */
    val totalEntryCount: Int
        get() = repeatCount.coerceAtLeast(0) * entries.size
}
