package app.zenmerex.android.ui.shared

/**
 * Where a band block sits inside the run of blocks a range bar renders.
 *
 * Tells a block which of its two outer edges it draws itself.
 */
enum class BandPosition {
    Only,
    First,
    Middle,
    Last,
    ;

    /** Whether this block draws the top edge: true for the only block or the first one. */
    val drawsTopEdge: Boolean get() = this == Only || this == First

    /** Whether this block draws the bottom edge: true for the only block or the last one. */
    val drawsBottomEdge: Boolean get() = this == Only || this == Last

    companion object {
        fun at(index: Int, count: Int): BandPosition = when {
            // A count of zero or one gives Only, so a lone block draws both edges; the index is
            // not range-checked.
            count <= 1 -> Only
            index == 0 -> First
            index == count - 1 -> Last
            else -> Middle
        }
    }
}
