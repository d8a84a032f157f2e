package app.zenmerex.android.ui.shared

/** A plan group: the rows rendered together. A repeat set (more than one repeat)
 *  is tagged with [badge] on its first row. */
private data class PlanGroup(
    val id: Int,
    val repeatCount: Int,
    val total: String?,
    val rows: List<PlanRow>,
) {
    /**
     * A count of one, zero or less renders as a plain group without a badge.
     */
    val isRepeat: Boolean get() = repeatCount > 1
    /**
     * For example, repeatCount 4 gives "4×".
     */
    val badge: String get() = "${repeatCount}×"

    /** This group keeping only its first [n] rows. */
    fun prefix(n: Int): PlanGroup = copy(rows = rows.take(n))

    /** The count badge for row [index]: the first row of a repeat set, else none. */
    fun mark(index: Int): PlanMark? =
        if (isRepeat && index == 0) PlanMark(badge) else null
}
