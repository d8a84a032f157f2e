/*
 * Renders instants as wall-clock text in a named zone, resolving the zone on each call. It uses
 * fixed English month abbreviations and Locale.ROOT, so the digits do not follow the device
 * locale. dateTime joins date and time with separator.
 */
package app.zenmerex.android.domain

import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.Locale

object SessionTime {
    private val months = listOf(
        "Jan", "Feb", "Mar", "Apr", "May", "Jun",
        "Jul", "Aug", "Sep", "Oct", "Nov", "Dec",
    )

    // Zone for reading wall-clock times. Blank, missing or unparseable
    // identifiers fall back to UTC.
    fun zone(identifier: String?): ZoneId {
        if (identifier.isNullOrBlank()) return ZoneOffset.UTC
        return runCatching { ZoneId.of(identifier) }.getOrDefault(ZoneOffset.UTC)
    }

    private fun wall(instant: Instant, zone: String?): ZonedDateTime =
        instant.atZone(zone(zone))

    fun date(instant: Instant, zone: String?): String {
        val t = wall(instant, zone)
        // monthValue runs from 1 to 12, hence the minus one; the day is unpadded and the year is
        // padded to four digits.
        return String.format(Locale.ROOT, "%d %s %04d", t.dayOfMonth, months[t.monthValue - 1], t.year)
    }

    fun dayMonth(instant: Instant, zone: String?): String {
        val t = wall(instant, zone)
        return String.format(Locale.ROOT, "%d %s", t.dayOfMonth, months[t.monthValue - 1])
    }

    fun time(instant: Instant, zone: String?): String {
        val t = wall(instant, zone)
        // 24-hour clock with zero padding, so 9:05 becomes 09:05.
        return String.format(Locale.ROOT, "%02d:%02d", t.hour, t.minute)
    }

    // The dateTime separator is U+00B7 MIDDLE DOT, spaced.
    fun dateTime(instant: Instant, zone: String?): String = date(instant, zone) + separator + time(instant, zone)

    const val separator: String = " · "
}
