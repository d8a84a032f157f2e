package app.zenmerex.android.ui.clubs

import app.zenmerex.android.domain.DistanceDisplay
import app.zenmerex.android.sync.ClubActivity
import app.zenmerex.android.sync.ScheduleState
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID

/**
 * Turns the instants a club posts with an activity into the day a rower reads.
 *
 * Every date is decided in the club's zone ([zone], Stockholm unless told
 * otherwise), never the device's, so everyone reads the same days wherever
 * they are.
 */
class ClubSchedule(val zone: ZoneId = STOCKHOLM) {

    /**
     * Formatting an Instant needs a zone on the formatter; without withZone, format throws.
     */
    private val withWeekday = DateTimeFormatter.ofPattern("EEE d MMM", Locale.US).withZone(zone)
    private val withoutWeekday = DateTimeFormatter.ofPattern("d MMM", Locale.US).withZone(zone)

    /** "Mon 12 Oct" — the day a workout runs on. */
    fun day(instant: Instant, weekday: Boolean = true): String =
        (if (weekday) withWeekday else withoutWeekday).format(instant)

    /** "Mon 12 Oct 09:00" — a moment within the day; the year is added when it differs from [now]'s. */
    fun moment(instant: Instant, now: Instant, weekday: Boolean = true): String {
        // The year test runs in the club's zone: 23:30 UTC on 31 Dec is already 00:30 on 1 Jan in
        // Stockholm in winter, so that instant counts as the next year there.
        val year = if (instant.atZone(zone).year != now.atZone(zone).year) " yyyy" else ""
        val day = (if (weekday) "EEE " else "") + "d MMM" + year
        // This formatter is built on each call because the pattern depends on the year. Locale.US
        // keeps month and weekday names in English whatever the device language.
        return DateTimeFormatter.ofPattern("$day HH:mm", Locale.US).withZone(zone).format(instant)
    }

    /** "12 Oct → 26 Oct" for a series that runs between two days. */
    fun range(opens: Instant?, closes: Instant?): String? = when {
        opens != null && closes != null -> "${day(opens, weekday = false)} → ${day(closes, weekday = false)}"
        opens != null -> "from ${day(opens, weekday = false)}"
        closes != null -> "until ${day(closes, weekday = false)}"
        else -> null
    }

    /** The club-zone date an instant lands on. */
    fun localDate(instant: Instant): LocalDate = instant.atZone(zone).toLocalDate()

    /**
     * One club-zone date, parsed from a wire `LocalDate` ("YYYY-MM-DD") and
     * shown at midday in the club's zone. Null if the string is malformed.
     */
    fun dayOnDate(date: String): String? =
        runCatching { LocalDate.parse(date) }.getOrNull()?.let { day(it.atTime(12, 0).atZone(zone).toInstant(), weekday = false) }

    /**
     * The week's span from its first to its last date. Both edges arrive as
     * plain dates; null if either cannot be parsed.
     */
    fun weekDates(week: ClubActivity.Week): String? {
        val from = dayOnDate(week.startsOn) ?: return null
        val to = dayOnDate(week.endsOn) ?: return null
        return "$from – $to"
    }

    /** A week's own figures, e.g. "0 rowed · 2 sessions · 0.0 km". */
    fun weekFigures(week: ClubActivity.Week): String {
        val km = DistanceDisplay.weekKilometres(week.meters)
        val sessions = "${week.sessions} session" + if (week.sessions == 1) "" else "s"
        return "${week.rowed} rowed · $sessions · $km"
    }

    /** Dates and figures as one line, for a screen that prints them inline. */
    fun weekLine(week: ClubActivity.Week): String? = weekDates(week)?.let { "$it · ${weekFigures(week)}" }

    /**
     * This compares club-zone dates, not elapsed time: 23:00 and 01:00 the next morning are
     * different days.
     */
    fun sameDay(a: Instant, b: Instant): Boolean = localDate(a) == localDate(b)

    /** The instant a whole club-zone day starts. */
    fun startOfDay(day: LocalDate): Instant = day.atStartOfDay(zone).toInstant()

    /** The last millisecond of a club-zone day — for a whole-day range. */
    fun endOfDay(day: LocalDate): Instant =
        day.plusDays(1).atStartOfDay(zone).toInstant().minusMillis(1)

    /** This instant's club-zone date as "YYYY-MM-DD". */
    fun dayString(instant: Instant): String = localDate(instant).toString()

    /**
     * Whether an open (or stateless) series closes later on the same club-zone
     * day as [now].
     */
    fun closesToday(state: ScheduleState?, closesAt: Instant?, now: Instant): Boolean =
        (state == ScheduleState.Open || state == null) &&
            closesAt != null &&
            !closesAt.isBefore(now) &&
            sameDay(closesAt, now)

    companion object {
        val STOCKHOLM: ZoneId = ZoneId.of("Europe/Stockholm")

        /** Parse a server-sent zone id; a missing or unparseable one is Stockholm. */
        fun of(timeZone: String?): ClubSchedule =
            ClubSchedule(timeZone?.let { runCatching { ZoneId.of(it) }.getOrNull() } ?: STOCKHOLM)

        /**
         * The zone that minted a day, in order of trust: the zone that was
         * sent, then the one [ClubZones] knows for the club, then Stockholm.
         * A sent id that cannot be parsed is treated as absent.
         */
        fun of(clubId: UUID?, sent: String?): ClubSchedule {
            // The id is checked here so that an unparseable sent id falls through to ClubZones,
            // rather than straight to Stockholm as the String overload would do.
            val parsed = sent?.takeIf { runCatching { ZoneId.of(it) }.isSuccess }
            return of(parsed ?: clubId?.let(ClubZones::identifier))
        }
    }
}
