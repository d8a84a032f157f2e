package app.zenmerex.android.domain

import kotlin.math.log2

/** Paul's Law 5k/500m estimator & inverse with the conservatism offset. */
object FiveKEstimate {
    /** Extra seconds added on top of the Paul's Law offset. */
    const val conservatismSeconds = 0.0

    /** Paul's Law: seconds per 500 m lost over a tenfold distance increase (5 s per doubling). */
    val paulsLawSeconds = log2(10.0) * 5.0

    /** Total offset used to convert 500 splits to a 5 km estimate. */
    val offsetSeconds: Double get() = paulsLawSeconds + conservatismSeconds

    /** 5 km time (seconds) equivalent to a 500-split rate. */
    fun fiveKSeconds(fromFiveHundredSeconds: Double): Double =
        10 * (offsetSeconds + fromFiveHundredSeconds)

    /** 500-split rate (seconds) equivalent to a 5 km time. */
    fun fiveHundredSeconds(fromFiveKSeconds: Double): Double =
        fromFiveKSeconds / 10 - offsetSeconds

    /** The offset, rounded half away from zero to whole seconds and negated. */
    val fiveHundredTargetOffsetSeconds: Int
        get() = -Rounding.halfAwayFromZeroToInt(offsetSeconds)
}
