package app.zenmerex.android.domain

/**
 * Distance display, shared by every surface that writes a distance.
 */
object DistanceDisplay {
    /** A non-breaking space between digit groups, so a number never wraps. */
    const val groupSeparator = "\u00a0"

    fun groupedMetres(meters: Int): String {
        // Negative metres show as 0.
        val digits = maxOf(0, meters).toString()
        if (digits.length <= 3) return digits
        val out = StringBuilder()
        for ((i, c) in digits.withIndex()) {
            // A separator goes before each digit whose remaining count is a multiple of 3: 68400
            // gives "68 400", 1234567 gives "1 234 567".
            if (i > 0 && (digits.length - i) % 3 == 0) out.append("\u00a0")
            out.append(c)
        }
        return out.toString()
    }

    /** `68 400 m`. */
    fun string(meters: Int): String = "${groupedMetres(meters)} m"

    /** Take a fractional carry and round once, at the edge. */
    fun string(meters: kotlin.Double): String = string(Rounding.halfAwayFromZeroToInt(meters))

    /** Weekly volume reads better as kilometres: `68.4 km`. */
    fun weekKilometres(meters: Int): String {
        // Rounded to tenths of a kilometre first: 68400 m is 684 tenths, read as "68.4 km".
        val tenths = Rounding.halfAwayFromZero(meters / 100.0).toLong()
        return "${tenths / 10}.${kotlin.math.abs(tenths % 10)} km"
    }
}
