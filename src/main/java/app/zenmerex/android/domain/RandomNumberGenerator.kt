package app.zenmerex.android.domain

/**
 * Source of random values.
 */
fun interface RandomNumberGenerator {
    /** The next 64-bit random value. */
    fun next(): ULong
}
