package app.zenmerex.android.domain

import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * `ZenmeRex-yyyy-MM-dd-HHmm.fit` — stamped in the workout's own time zone.
 * The date-to-string is pinned to `Locale.US`.
 */
object ExportFileName {

    /**
     * DateTimeFormatter is immutable, so one shared instance serves every call; Locale.US keeps
     * names independent of device locale.
     */
    private val stampFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd-HHmm", Locale.US)

    fun stamp(instant: Instant, zone: String?): String =
        stampFormat.format(instant.atZone(SessionTime.zone(zone)))

    fun fit(session: Session): String = "ZenmeRex-${stamp(session.startedAt, session.timeZoneIdentifier)}.fit"

    /** The rendered share image's name — the same stamp, sibling extension. */
    fun png(session: Session): String = "ZenmeRex-${stamp(session.startedAt, session.timeZoneIdentifier)}.png"
}
