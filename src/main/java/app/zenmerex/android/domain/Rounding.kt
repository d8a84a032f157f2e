package app.zenmerex.android.domain

/**
 * Rounds EXACT HALVES AWAY FROM ZERO: `Math.floor(x + 0.5)` for positives and its mirror
 * `-floor(-x + 0.5)` for negatives.
 */
object Rounding {
    /**
     * 2.5 gives 3 and -2.5 gives -3, whereas Math.round(-2.5) gives -2.
     */
    fun halfAwayFromZero(x: Double): Double = if (x >= 0) Math.floor(x + 0.5) else -Math.floor(-x + 0.5)
    fun halfAwayFromZeroToInt(x: Double): Int = halfAwayFromZero(x).toInt()
    fun halfAwayFromZeroToLong(x: Double): Long = halfAwayFromZero(x).toLong()
}
