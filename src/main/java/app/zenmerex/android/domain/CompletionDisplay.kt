package app.zenmerex.android.domain

/**
 * Pure helpers for the completion display.
 */
object CompletionDisplay {

    /** Ordinal suffix for a number (1st, 2nd, 3rd, 4th…). */
    fun ordinal(n: Int): String {
        // Numbers ending in 11, 12 or 13 take "th", so 111 gives 111th, while 21 gives 21st.
        val suffix = when (n % 100) {
            11, 12, 13 -> "th"
            else -> when (n % 10) {
                1 -> "st"
                2 -> "nd"
                3 -> "rd"
                else -> "th"
            }
        }
        return "$n$suffix"
    }

    /** A whole percent with a spaced percent sign. */
    fun percent(whole: Int): String = "$whole %"

    /**
     * The 0…1 [fraction] as a whole percent, rounded half away from zero, with the percent sign.
     */
    fun string(fraction: Double): String = percent(Rounding.halfAwayFromZeroToInt(100 * fraction))
}
