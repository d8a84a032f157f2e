package app.zenmerex.android.ui.shared

import kotlin.comparisons.compareValues

/**
 * Orders item indices by their value in [ideal], smallest first.
 */
private class SqueezingRowComparator(private val ideal: List<Int>) : Comparator<Any> {
    /**
     * a and b must be Numbers indexing ideal; with ideal [5, 2], index 1 sorts before 0.
     */
    override fun compare(a: Any, b: Any): Int {
        val first = ideal[(a as Number).toInt()]
        val second = ideal[(b as Number).toInt()]
        return compareValues(first, second)
    }
}
