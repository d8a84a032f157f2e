package app.zenmerex.android.domain

import kotlin.math.pow

/**
 * The FTP benchmark fraction seeded from the 5K time:
 * `(pb5kSeconds / 3600)^0.07`, or a fixed fraction when no 5K is known.
 */
object FTPBenchmark {

    /** Exponent applied to the 5K time in hours. */
    const val EXPONENT = 0.07

    /** Fraction used when no 5K time is known. */
    const val FRACTION_WITHOUT_A_BENCHMARK = 0.93

    /**
     * The derived benchmark fraction for a 5K time in seconds.
     */
    fun fractionOf5k(pb5kSeconds: Int?): Double =
        if (pb5kSeconds != null && pb5kSeconds > 0) (pb5kSeconds / 3600.0).pow(EXPONENT)
        else FRACTION_WITHOUT_A_BENCHMARK
}
