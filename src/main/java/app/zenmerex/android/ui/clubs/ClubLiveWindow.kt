package app.zenmerex.android.ui.clubs

import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * The "opens at …" defaults / window computation for the voting-window sheet, kept pure so it can
 * be unit-tested without Android. Pure + thread-safe.
 */
object ClubLiveWindow {
    /**
     * The fixed locale keeps month abbreviations and digits the same on every device.
     */
    private val dayFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.US)
    internal val hm: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.US)

    /** Default open instant: the next whole hour in [zone] after [now]. */
    fun nextHour(
        now: Instant,
        zone: ZoneId,
    ): Instant = now.atZone(zone).truncatedTo(ChronoUnit.HOURS).plusHours(1).toInstant()

    /** Time-of-day of an instant in [zone], seconds/nanos zeroed — the picker only edits HH:MM. */
    fun timeOfDay(
        instant: Instant,
        zone: ZoneId,
    ): LocalTime = instant.atZone(zone).toLocalTime().withSecond(0).withNano(0)

    /** The close instant for an [opens] + [endsAt] time: the SAME day in [zone]; if that
     *  wouldn't come after open (e.g. open 21:00, close 01:00), roll to the next day.
     *  Equal times roll too — a zero-length window is never offered. */
    fun end(
        opens: Instant,
        endsAt: LocalTime,
        zone: ZoneId,
    ): Instant {
        // atZone moves a time in a DST gap later and picks the earlier offset in an overlap.
        // Example: open 21:00 with endsAt 01:00 gives 01:00 that same morning, which is before
        // open, so it rolls.
        val sameDay = opens.atZone(zone).toLocalDate().atTime(endsAt.withSecond(0).withNano(0))
        // This adds a calendar day before resolving in [zone], so on a DST-change night the rolled
        // close still lands on endsAt.
        val close = sameDay.atZone(zone).toInstant()
        return if (close > opens) close else sameDay.plusDays(1).atZone(zone).toInstant()
    }

    /** `d MMM yyyy` of [instant] in [zone] — the field label the sheet shows for the opens day. */
    fun day(
        instant: Instant,
        zone: ZoneId,
    ): String = dayFormat.format(instant.atZone(zone))

    /** `HH:mm` of [instant] in [zone] — the field label the sheet shows for a time. */
    fun clock(
        instant: Instant,
        zone: ZoneId,
    ): String = hm.format(instant.atZone(zone))

    /** The committed window, the way the header/history line reads: `d MMM yyyy · HH:mm–HH:mm`
     *  in [zone] (en dash "–"). Only the day of [opens] is shown. */
    fun window(
        opens: Instant,
        closes: Instant,
        zone: ZoneId,
    ): String = "${day(opens, zone)} · ${clock(opens, zone)}–${clock(closes, zone)}"
}
