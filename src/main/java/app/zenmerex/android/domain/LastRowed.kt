package app.zenmerex.android.domain

import java.time.Instant

/**
 * The "last rowed" line: the date of the most recent session, or "never done" when there is none.
 */
object LastRowed {
    /** The formatted date, or "never done". */
    fun line(lastRowed: Instant?, zone: String?): String {
        // Null means no session has been recorded.
        if (lastRowed == null) return "never done"
        return SessionTime.date(lastRowed, zone)
    }
}
