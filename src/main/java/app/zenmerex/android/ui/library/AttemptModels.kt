/*
 * Turns workout attempt data into short label text: trend tick numbers become integer strings and
 * start dates are trimmed by compactDate.
 */
package app.zenmerex.android.ui.library

import app.zenmerex.android.domain.Rounding
import app.zenmerex.android.domain.SessionTime
import app.zenmerex.android.sync.WorkoutAttempt
import java.time.Instant

/**
 * Ticks are rounded through Rounding.halfAwayFromZeroToInt, so the labels show no decimals.
 */
internal val attemptTrendTickFormat: (Double) -> String = {
    Rounding.halfAwayFromZeroToInt(it).toString()
}

// Session date with its last space-separated part cut off.
internal fun compactDate(instant: Instant, zone: String? = null): String =
    SessionTime.date(instant, zone).substringBeforeLast(' ')

/**
 * Formats with the attempt's own stored timezone rather than the default one.
 */
internal fun attemptDate(attempt: WorkoutAttempt): String =
    compactDate(attempt.startedAt, attempt.timezone)
