package app.zenmerex.android.app

import app.zenmerex.android.ui.comparison.HeadToHeadSide

/**
 * Routes for the comparison screens.
 */
sealed interface ComparisonRoute {

    /** A shape, by its key. */
    data class Shape(val key: String) : ComparisonRoute

    /**
     * Two pieces, [a] and [b], head to head.
     *
     * [shapeKey] is the shape the comparison is scoped to, or null. [title] is optional.
     */
    data class HeadToHead(
        val a: String,
        val b: String,
        val shapeKey: String?,
        val title: String? = null,
    ) : ComparisonRoute

    /**
     * The picker for one [side] of a head-to-head; [taken] is the piece already chosen.
     */
    data class PickPiece(
        val side: HeadToHeadSide,
        val shapeKey: String,
        val taken: String,
    ) : ComparisonRoute
}
