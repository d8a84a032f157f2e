@file:JvmName("DurationDisplayKt")

package app.zenmerex.android.domain

/**
 * How a duration reads as a string: seconds for a time, metres for a
 * distance, and "Until Next" for Open.
 */
val Duration.displayString: String
    get() = when (this) {
        is Duration.Time -> DurationDisplay.formatSeconds(seconds)
        is Duration.Distance -> DistanceDisplay.string(meters)
        is Duration.Open -> "Until Next"
    }
