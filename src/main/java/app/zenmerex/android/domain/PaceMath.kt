package app.zenmerex.android.domain

import java.util.Locale

/**
 * Pace calculation and rendering, in seconds per 500 m.
 */
object PaceMath {

    /** Seconds per 500 m over `elapsed` seconds for `metres`; 0 when no metres. */
    fun secondsPer500m(elapsed: Double, metres: Double): Double =
        if (metres <= 0.0) 0.0 else elapsed / metres * 500

    /** "M:SS.s" on tenths ("1:48.3"), "M:SS" from ten minutes up; "—:—" when none. */
    fun formatTenths(secondsPer500m: Double): String {
        // NaN, infinity, zero, negative paces and 35999 s or more all render as the placeholder.
        if (!secondsPer500m.isFinite() || secondsPer500m <= 0.0 || secondsPer500m >= 35999.0) {
            return "—:—"
        }
        // Rounding to tenths before splitting carries into the minute. For example, 119.96 becomes
        // 120.0 and prints "2:00.0", not "1:60.0".
        val tenths = Rounding.halfAwayFromZero(secondsPer500m * 10.0) / 10.0
        val m = tenths.toInt() / 60
        val s = tenths - m * 60.0
        // From 600 s up, tenths are dropped, so 600.0 prints "10:00".
        return if (m >= 10) {
            // Round to whole seconds before splitting so 59.5 s carries into the minute.
            val whole = Rounding.halfAwayFromZeroToInt(tenths)
            "%d:%02d".format(Locale.ROOT, whole / 60, whole % 60)
        } else {
            "%d:%04.1f".format(Locale.ROOT, m, s)
        }
    }
}
