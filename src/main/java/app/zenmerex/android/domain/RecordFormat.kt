package app.zenmerex.android.domain

import java.time.Instant
import java.util.Locale

/**
 * Pure formatting helpers for the personal-record board. Times are raw SECONDS, distances METRES.
 */
object RecordFormat {

    /** The value string for a metric: [time] is a distance readout, the rest clock readouts. */
    fun value(metric: String, value: Double): String =
        if (metric == "time") DistanceDisplay.string(value) else clock(value)

    /**
     * Returns "—" for zero, negative, non-finite, or 100 hours (360000 s) or more, so hours never
     * need more than two digits.
     */
    fun clock(seconds: Double): String {
        if (seconds <= 0 || !seconds.isFinite() || seconds >= 360000) return "—"
        // Round to tenths before splitting so a carry moves into the whole seconds: 59.96 s
        // becomes 600 tenths and shows "1:00.0", not "59.10 s".
        val tenths = Rounding.halfAwayFromZeroToLong(seconds * 10)
        val whole = tenths / 10
        val tenth = tenths % 10
        return if (whole < 60) {
            "$whole.$tenth " + "s"
        } else {
            val h = whole / 3600
            val m = (whole % 3600) / 60
            val s = whole % 60
            val fmt = if (h > 0) "%d:%02d:%02d.%d" else "%d:%02d.%d"
            // Hours appear only when non-zero: 3725.4 s gives "1:02:05.4", while 125.0 s gives
            // "2:05.0".
            String.format(Locale.ROOT, fmt, *(if (h > 0) arrayOf(h, m, s, tenth) else arrayOf(m, s, tenth)))
        }
    }

    /**
     * Effort summary: the [pace] ("m:ss.t", or "—:—" when unknown) and averaged [watts].
     */
    fun effortDetail(pace: Double?, watts: Int): String {
        val p = pace?.let { PaceMath.formatTenths(it) } ?: "—:—"
        return p + " · $watts W"
    }

    /** The source suffix as a pure "· <name>": the session title, else "a longer piece" for an
     *  "inside" source or the given [label] otherwise. */
    fun source(source: String, sessionTitle: String?, label: String): String {
        // A session title always wins; only the fallback depends on the source.
        val name = if (source == "inside")
            (sessionTitle ?: "a longer piece") else (sessionTitle ?: label)
        return "· $name"
    }

    /**
     * The achieved date in the shared date vocabulary ([SessionTime.date]); "" when there is none.
     */
    fun date(startedAt: Instant?, zone: String?): String = startedAt?.let { ts ->
        SessionTime.date(ts, zone)
    } ?: ""
}
