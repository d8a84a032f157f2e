package app.zenmerex.android.ui.history

import app.zenmerex.android.domain.SegmentRole
import app.zenmerex.android.domain.Split

/**
 * One rendered line of a split breakdown — either a work split (with its
 * number, index and optional segment role) or a rest line.
 */
internal sealed class Line {
    /**
     * A rest line carries only its split, with no number, index or role.
     */
    data class Rest(val split: Split) : Line()
    data class Work(
        val split: Split,
        val role: SegmentRole?,
        val number: Int,
        val index: Int,
    ) : Line()
}
