package app.zenmerex.android.ui.builder

import app.zenmerex.android.domain.Block
import app.zenmerex.android.domain.BlockEntry
import app.zenmerex.android.domain.Duration
import app.zenmerex.android.domain.SegmentRole
import app.zenmerex.android.domain.WorkoutTemplate
import java.util.UUID

// Top-level helpers of the builder view that add a block or segment to a workout template,
// and that replace or duplicate an existing block in it.

/** Adds a work entry as a new single-entry block and toggles its entry. The block is inserted
 * before the existing cooldown so new work lands in the main set, not after the cool-down; with
 * no cooldown it is appended at the end. */
private fun appendMain(
    draft: WorkoutTemplate,
    entry: BlockEntry,
    onDraftChange: (WorkoutTemplate) -> Unit,
    onToggleEntry: (UUID) -> Unit
) {
    val cooldownIndex = draft.blocks.indexOfFirst { it.role == SegmentRole.Cooldown }
    // indexOfFirst gives -1 when no block is a cooldown, so append; with several cooldowns, insert
    // before the first.
    val insertAt = if (cooldownIndex < 0) draft.blocks.size else cooldownIndex
    val blocks = draft.blocks.toMutableList().apply {
        add(insertAt, Block(UUID.randomUUID(), repeatCount = 1, entries = listOf(entry)))
    }
    onDraftChange(draft.copy(blocks = blocks))
    // The toggled id is the new entry's, sent after the draft holding it.
    onToggleEntry(entry.id)
}

/** Adds a new segment block (warmup/cooldown) holding one five-minute work entry, and toggles
 * its entry. A warmup is pre-pended so it leads the list; any other segment is appended last. */
private fun appendSegment(
    draft: WorkoutTemplate,
    role: SegmentRole,
    onDraftChange: (WorkoutTemplate) -> Unit,
    onToggleEntry: (UUID) -> Unit
) {
    val entry = BlockEntry.Work(
        id = UUID.randomUUID(),
        target = null,
        duration = Duration.Time(300)
    )
    val block = Block(
        id = UUID.randomUUID(),
        repeatCount = 1,
        entries = listOf(entry),
        role = role
    )
    val blocks = draft.blocks.toMutableList()
    // A new warmup goes at index 0, ahead of any existing warmup.
    if (role == SegmentRole.Warmup) blocks.add(0, block) else blocks.add(block)
    onDraftChange(draft.copy(blocks = blocks))
    onToggleEntry(entry.id)
}

/** Returns a draft with the block that has [id] replaced by [block]. */
private fun WorkoutTemplate.replacing(id: UUID, block: Block): WorkoutTemplate = copy(
    blocks = blocks.map { if (it.id == id) block else it }
)

/** Returns a draft with the block that has [id] duplicated, the copy inserted immediately after the
 * original. Entry ids are regenerated so every entry — and the copied block — is uniquely keyed. */
private fun WorkoutTemplate.duplicating(id: UUID): WorkoutTemplate {
    val index = blocks.indexOfFirst { it.id == id }
    // An unknown id leaves the draft unchanged.
    if (index < 0) return this
    val source = blocks[index]
    val clone = Block(
        id = UUID.randomUUID(),
        repeatCount = source.repeatCount,
        entries = source.entries.map { entry ->
            when (entry) {
                is BlockEntry.Work -> BlockEntry.Work(UUID.randomUUID(), entry.target, entry.duration)
                is BlockEntry.Rest -> BlockEntry.Rest(UUID.randomUUID(), entry.duration)
            }
        },
        role = source.role
    )
    // Inserting at index + 1 keeps the clone directly after its source, e.g. duplicating index 2
    // puts the clone at 3.
    return copy(blocks = blocks.toMutableList().apply { add(index + 1, clone) })
}
