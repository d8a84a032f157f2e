/*
 * Turns distances, durations and seconds-per-500m pace into English phrases for speech, formatting
 * numbers with Locale.ROOT.
 */
package app.zenmerex.android.domain

import java.util.Locale

object SpeechFormat {
    fun distance(meters: Int): String = when {
        meters < 1_000 -> "$meters meters"
        meters % 1_000 == 0 -> "${meters / 1_000} kilometer${if (meters / 1_000 == 1) "" else "s"}"
        // Only whole hundreds get one decimal: 2500 reads "2.5 kilometers", while 2550 falls
        // through to "2550 meters".
        meters % 100 == 0 -> "%.1f kilometers".format(Locale.ROOT, meters / 1_000.0)
        else -> "$meters meters"
    }

    fun time(total: Int): String {
        if (total < 60) return "$total seconds"
        val minutes = total / 60
        val seconds = total % 60
        val m = "$minutes ${if (minutes == 1) "minute" else "minutes"}"
        return if (seconds == 0) m else "$m $seconds seconds"
    }

    fun pace(secondsPer500m: Double): String {
        // Rounds to whole seconds before splitting into minutes and seconds, so 125.5 becomes 126
        // and reads "2:06".
        val r = Rounding.halfAwayFromZeroToInt(secondsPer500m)
        return "%d:%02d".format(Locale.ROOT, r / 60, r % 60)
    }
}
