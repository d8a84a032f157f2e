package app.zenmerex.android.domain

import java.util.UUID

/**
 * Reordering a block by one step.
 *
 * Warmup / Cooldown are fixed at either end — only a move between two Main
 * blocks is allowed.
 */
object BlockMove {
    /** The list with the block at [id] exchanged with its neighbour one step in
     *  [delta] (+1 = down, -1 = up), or null when that is not a legal move. */
    fun moved(blocks: List<Block>, id: UUID, delta: Int): List<Block>? {
        if (delta != 1 && delta != -1) return null
        val from = blocks.indexOfFirst { it.id == id }
        // An unknown id, or a Warmup or Cooldown block, cannot move.
        if (from < 0 || blocks[from].role != SegmentRole.Main) return null
        val to = from + delta
        // Refuses to run off either end or swap into a fixed block: in [Warmup, A, B], moving A up
        // gives null.
        if (to !in blocks.indices || blocks[to].role != SegmentRole.Main) return null

        // Swaps in a copy so the caller's list is left as it was.
        val out = blocks.toMutableList()
        val tmp = out[from]
        out[from] = out[to]
        out[to] = tmp
        return out
    }

    /** Whether the move ([delta] as in [moved]) would succeed. */
    fun canMove(blocks: List<Block>, id: UUID, delta: Int): Boolean = moved(blocks, id, delta) != null
}
