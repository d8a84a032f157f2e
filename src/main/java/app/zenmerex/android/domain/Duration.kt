package app.zenmerex.android.domain

import kotlinx.serialization.Serializable

/**
 * How an interval ends.
 *
 *   - [Time]     after a number of seconds (`3:00`, `40 s`)
 *   - [Distance] after a number of metres (`500 m`)
 *   - [Open]     when the user advances
 */
@Serializable(with = DurationSerializer::class)
sealed class Duration {
    /**
     * Seconds and metres are not range-checked here.
     */
    data class Time(val seconds: Int) : Duration()
    data class Distance(val meters: Int) : Duration()

    /**
     * Open carries no data; DurationSerializer also decodes `calories` and `wattMinutes` keys to
     * it.
     */
    data object Open : Duration()

    /**
     * Open intervals advance on a button press *only* — there is no timer to
     * ding and no distance to tick over.
     */
    val needsAManualAdvance: Boolean
        get() = when (this) {
            is Time, is Distance -> false
            is Open -> true
        }
}
