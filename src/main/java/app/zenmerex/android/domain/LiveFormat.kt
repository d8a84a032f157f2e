package app.zenmerex.android.domain

import java.util.Locale

/**
 * Formatting of the live numbers.
 *
 * Every conversion is range-checked before any Int arithmetic, so a corrupt or out-of-range
 * value shows the placeholder instead of a wrong number.
 */
object LiveFormat {
    /** An em dash — the live screen's "not available" glyph. */
    const val placeholder: String = "—"

    /** A live integer (HR/SPM/power/split), placeholder when not positive. */
    fun metric(value: Int): String = if (value > 0) value.toString() else placeholder

    /**
     * Raw Double seconds → Int seconds (truncated), or null when non-finite, negative, or at/above
     * 359999 (99:59:59).
     */
    fun clockSeconds(seconds: Double): Int? {
        // The checks run before toInt, so NaN, infinities and huge values never reach Int
        // conversion. 359999 itself is rejected.
        if (!seconds.isFinite() || seconds < 0.0 || seconds >= 359999.0) return null
        return seconds.toInt()
    }

    /** H:MM:SS (or M:SS under an hour), placeholder when out of range. */
    fun hms(seconds: Double): String {
        val total = clockSeconds(seconds) ?: return placeholder
        // For example, 3725 s gives h = 1, m = 2, s = 5, shown as 1:02:05.
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        // Locale.ROOT keeps ASCII digits whatever the device locale.
        return if (h > 0) String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s)
        else String.format(Locale.ROOT, "%d:%02d", m, s)
    }

    /** [hms] of whole seconds. */
    fun hms(seconds: Int): String = hms(seconds.toDouble())

    /** Same as [mmssRounded]. */
    fun mmss(seconds: Double): String = mmssRounded(seconds)

    /** Rounds once (half away from zero), range-checks, then formats like [hms]. */
    fun mmssRounded(seconds: Double): String {
        // Rounding comes first, so 59.5 shows as 1:00 rather than 0:59. The range check sees the
        // rounded value.
        val total = clockSeconds(Rounding.halfAwayFromZero(seconds)) ?: return placeholder
        return if (total >= 3600) {
            val h = total / 3600
            val m = (total % 3600) / 60
            val s = total % 60
            String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s)
        } else {
            val m = total / 60
            val s = total % 60
            String.format(Locale.ROOT, "%d:%02d", m, s)
        }
    }
}
