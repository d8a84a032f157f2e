package app.zenmerex.android.domain

import java.util.Locale

/**
 * Duration display — how a countdown reads on glass and in the ambient layer.
 */
object DurationDisplay {
    /**
     * `5:30`, `1:00:00`, `45 s` — how a countdown reads while you're watching it.
     */
    fun formatSeconds(total: Int): String {
        // 3725 gives "1:02:05", 330 gives "5:30", 45 gives "45 s".
        val s = total % 60
        val m = (total / 60) % 60
        val h = total / 3600
        return when {
            h > 0 -> "%d:%02d:%02d".format(Locale.ROOT, h, m, s)
            total >= 60 -> "%d:%02d".format(Locale.ROOT, m, s)
            else -> "$total s"
        }
    }

    /**
     * Parses `4:48`, `5m`, `300` into whole seconds.
     */
    fun parseTimeSeconds(string: String): Int {
        val s = string.trim().lowercase()
        if (s.isEmpty()) return 0
        if (':' in s) {
            // Each part shifts the total by 60: "1:02:05" gives 3725; a non-numeric part counts as
            // 0.
            return s.split(':').fold(0) { acc, part -> (acc * 60) + (part.toIntOrNull() ?: 0) }
        }
        // Only digits are kept, so "5m" gives 300 and unparsable or overflowing text gives 0.
        val n = s.filter { it.isDigit() }.toIntOrNull() ?: 0
        return if (s.endsWith("m")) n * 60 else n
    }
}
