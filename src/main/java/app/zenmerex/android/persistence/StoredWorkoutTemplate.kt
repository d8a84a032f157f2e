package app.zenmerex.android.persistence

import java.time.Instant
import java.util.UUID

/**
 * A user-created workout template.
 *
 * Blocks are stored as a JSON blob ([blocksJSON]), not a normalized child table.
 */
data class StoredWorkoutTemplate(
    val id: UUID,
    val title: String,
    val blocksJSON: String,
    val createdAt: Instant,
    val updatedAt: Instant,
    /** The owning account, if any. */
    val ownerAccountId: Int? = null,
    /** Raw rest mode name. */
    val restModeRaw: String = "timed",
    /** Raw erg type name. */
    val ergTypeRaw: String = "rower",
    val isPlanless: Boolean = false,
    /** Whether the erg is resolved when the workout starts. */
    val resolvesErgAtStart: Boolean = false,
    /** Free-text description; null when the template has none. */
    val descriptionText: String? = null
)
