package app.zenmerex.android.sync

import java.time.LocalDate
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * How a series' sessions release over time.
 *
 * Custom opens and closes each session at exactly the dates you choose. Sequence releases the
 * sessions one at a time from [firstOpensOn], one every [cadenceDays], each staying open for
 * [openDays].
 */
data class SeriesSchedule(
    val mode: ReleaseMode,
    val firstOpensOn: LocalDate? = null,
    val cadenceDays: Int? = null,
    val openDays: Int? = null,
    val opensOn: DayField = DayField.Keep,
    val closesOn: DayField = DayField.Keep,
) {
    /**
     * Whether every field the selected mode requires is present and sane.
     *
     * The duration a session stays open must fit inside the separation between one opening and
     * the next.
     */
    val isComplete: Boolean
        get() = when (mode) {
            ReleaseMode.Sequence -> {
                // A missing cadence or open duration counts as 0, failing the at-least-1 checks.
                // Cadence 7 with open 3 is complete; open 8 with cadence 7 is not.
                val cadence = cadenceDays ?: 0
                val open = openDays ?: 0
                firstOpensOn != null && cadence >= 1 && open >= 1 && open <= cadence
            }
            // Custom is always complete: no date is required, and both days default to Keep.
            ReleaseMode.Custom -> true
        }

    /**
     * Whether the duration a session stays open fits inside its rhythm. False only when both
     * are known and it does not — meaningless for [ReleaseMode.Custom].
     */
    val openDaysFitRhythm: Boolean
        get() {
            if (mode != ReleaseMode.Sequence) return true
            val open = openDays
            val cadence = cadenceDays
            // Unlike isComplete, a missing value is not treated as a mismatch, so a half-filled
            // Sequence reports no misfit.
            return if (open == null || cadence == null) true else open <= cadence
        }

    /** Write this schedule into [map]: the release mode plus the fields that mode uses, when set. */
    internal fun encodeInto(map: MutableMap<String, JsonElement>) {
        // The mode is always written; fields belonging to the other mode are never written, even
        // when set.
        map["release_mode"] = JsonPrimitive(mode.raw)
        when (mode) {
            ReleaseMode.Sequence -> {
                firstOpensOn?.let { map["first_opens_on"] = JsonPrimitive(it.toString()) }
                cadenceDays?.let { map["cadence_days"] = JsonPrimitive(it) }
                openDays?.let { map["open_days"] = JsonPrimitive(it) }
            }
            ReleaseMode.Custom -> {
                map.putDay("opens_on", opensOn)
                map.putDay("closes_on", closesOn)
            }
        }
    }

    /**
     * openDaysReason pluralises by count: cadence 1 gives "1 day", cadence 7 gives "7 days".
     */
    companion object {
        /**
         * The reason text naming the longest duration a Sequence session may stay open, given
         * its rhythm. Null when [cadence] is unknown.
         */
        fun openDaysReason(cadence: Int?): String? =
            cadence?.let { "No longer than the rhythm — at most $it day${if (it == 1) "" else "s"}" }
    }
}
