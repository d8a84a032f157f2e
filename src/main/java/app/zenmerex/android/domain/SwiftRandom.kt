package app.zenmerex.android.domain

/**
 * Swift's `Double/Int/Bool.random(in:using:)` algorithms over any [RandomNumberGenerator], so
 * the same generator state yields the same values.
 */
internal object SwiftRandom {
    /** High 64 bits of the 128-bit product `a * b` (both unsigned). */
    internal fun multiplyHigh(a: ULong, b: ULong): ULong {
        val mask32 = 0xFFFFFFFFuL
        val aLo = a and mask32
        val aHi = a shr 32
        val bLo = b and mask32
        val bHi = b shr 32
        val lo = aLo * bLo
        val mid1 = aHi * bLo
        val mid2 = aLo * bHi
        val hi = aHi * bHi
        // Each term is below 2^32, so this sum fits in 64 bits; its top half is the carry into the
        // high word.
        val carry = ((lo shr 32) + (mid1 and mask32) + (mid2 and mask32)) shr 32
        return hi + (mid1 shr 32) + (mid2 shr 32) + carry
    }

    /** Uniform value below [upperBound] by multiply-high: redraws while the low half of the
     *  product falls in the biased region, then returns the high half. */
    fun nextBelow(rng: RandomNumberGenerator, upperBound: ULong): ULong {
        require(upperBound != 0uL) { "upperBound cannot be zero." }
        var random64 = rng.next()
        var remainder = random64 * upperBound
        var overflow = multiplyHigh(random64, upperBound)
        // The threshold is always below upperBound, so a rejection is only possible here, and the
        // modulo is skipped on most draws.
        if (remainder < upperBound) {
            // This equals 2^64 mod upperBound, the size of the biased region.
            val threshold = (0uL - upperBound) % upperBound // (-upperBound) % upperBound, unsigned
            while (remainder < threshold) {
                random64 = rng.next()
                remainder = random64 * upperBound
                overflow = multiplyHigh(random64, upperBound)
            }
        }
        return overflow
    }

    /** 2⁵³, from the 53-bit Double significand. */
    private val maxSignificand: ULong = 9007199254740992uL
    private const val SIGNIFICAND_COUNT = 53
    private val halfUlpOfOne: Double = Math.scalb(1.0, -SIGNIFICAND_COUNT)

    /**
     * `Double.random(in:using:)`: a uniform draw in 0…2⁵³; the top value returns [high], any other
     * is scaled by `2^-53` into the interval. [low] > [high] throws.
     */
    fun doubleIn(rng: RandomNumberGenerator, low: Double, high: Double): Double {
        require(low <= high) { "${"empty range $low...$high"}" }
        val interval = high - low
        // The bound 2^53 + 1 lets 2^53 itself be drawn, which maps to exactly high.
        val rand = nextBelow(rng, maxSignificand + 1uL)
        if (rand == maxSignificand) return high
        return rand.toDouble() * halfUlpOfOne * interval + low
    }

    /** `Int.random(in: low...high, using:)` — a uniform Int in the inclusive range. */
    fun intIn(rng: RandomNumberGenerator, low: Int, high: Int): Int {
        require(low <= high) { "${"empty range $low...$high"}" }
        val interval = (high.toLong() - low.toLong()).toULong()
        val offset = if (interval == ULong.MAX_VALUE) rng.next() else nextBelow(rng, interval + 1uL)
        // The sum is unsigned; converting to Int wraps it back into low…high.
        return (low.toULong() + offset).toInt()
    }

    /**
     * Half-open: high is never returned.
     */
    fun intBelow(rng: RandomNumberGenerator, low: Int, high: Int): Int {
        require(low < high) { "${"empty range $low..<$high"}" }
        val interval = (high.toLong() - low.toLong()).toULong()
        return (low.toULong() + nextBelow(rng, interval)).toInt()
    }

    /** `Bool.random(using:)` — true when bit 17 of one 64-bit draw is clear. */
    fun bool(rng: RandomNumberGenerator): Boolean = (rng.next() shr 17) and 1uL == 0uL
}
