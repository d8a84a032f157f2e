package app.zenmerex.android.ui.comparison

import app.zenmerex.android.sync.Piece
import app.zenmerex.android.sync.ShapeDetail

/**
 * Logic behind the shape detail screen — ordered pieces, the picked pair, the best piece.
 */
internal class ShapeModel(
    val detail: ShapeDetail,
    val picked: List<String> = emptyList(),
    val sort: ShapeSort = ShapeSort.Best,
) {
    val pieces: List<Piece> get() = detail.pieces

    val ordered: List<Piece> get() = when (sort) {
        ShapeSort.Best -> pieces
        // Pieces with no start time get Long.MIN_VALUE, so they sort after every dated piece.
        ShapeSort.Date -> pieces.sortedByDescending { it.startedAt?.epochSecond ?: Long.MIN_VALUE }
    }

    /**
     * Null when the shape names no best id or that id matches no piece.
     */
    val best: Piece? get() = detail.shape.bestId?.let { id -> pieces.firstOrNull { it.id == id } }

    /** The two picked pieces when exactly two are chosen, in pick order. */
    val pair: Pair<Piece, Piece>? get() {
        // Unknown ids are dropped, so if a picked id has no matching piece, there is no pair.
        val chosen = picked.mapNotNull { id -> pieces.firstOrNull { it.id == id } }
        return if (chosen.size == 2) chosen[0] to chosen[1] else null
    }
}
