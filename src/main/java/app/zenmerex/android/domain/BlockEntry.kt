package app.zenmerex.android.domain

import java.util.UUID

import kotlinx.serialization.Serializable

/**
 * A single work or rest atom inside a [Block].
 */
@Serializable(with = BlockEntrySerializer::class)
sealed class BlockEntry {
    /**
     * Data-class equality includes the id, so two atoms with the same duration and target are
     * still unequal.
     */
    abstract val id: UUID
    abstract val duration: Duration

    /**
     * A work atom.
     *
     * @property target Optional target for this work; null when none is set.
     */
    data class Work(
        override val id: UUID,
        val target: Target?,
        override val duration: Duration,
    ) : BlockEntry()

    /** A rest atom. */
    data class Rest(
        override val id: UUID,
        override val duration: Duration,
    ) : BlockEntry()
}
