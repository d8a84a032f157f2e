package app.zenmerex.android.sync

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * A scheduled day in a write, with three states: set a day, clear the day, or leave it as it is.
 */
sealed interface DayField {

    /** Schedule the row for this day. */
    data class Set(val day: LocalDate) : DayField

    /** Remove the row's day. */
    data object Clear : DayField

    /** Leave the row's day unchanged. */
    data object Keep : DayField

    companion object {
        /**
         * Compares in local-calendar terms: `old` is turned into a date in [zone] before it is
         * compared with `new`, so an unchanged day gives [Keep].
         */
        fun change(old: Instant?, new: LocalDate?, zone: ZoneId): DayField = when {
            // Nulls are settled first so the later branches can use both values directly. No day
            // before and none asked gives Keep, not Clear.
            old == null && new == null -> Keep
            new == null -> Clear
            old == null -> Set(new)
            // An instant near midnight UTC can fall on another date in [zone].
            old.atZone(zone).toLocalDate() == new -> Keep
            else -> Set(new)
        }

        /** Sets the given day, or clears it when there is none. */
        fun write(day: LocalDate?): DayField = if (day != null) Set(day) else Clear
    }
}
