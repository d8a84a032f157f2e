package app.zenmerex.android.domain

/**
 * A seedable pseudo-random generator: SplitMix64.
 *
 * The state advances by the golden-ratio increment (`0x9E3779B97F4A7C15`), then the value goes
 * through two xor-shift-multiply mixes and a final xor-shift.
 */
internal class SplitMix64(seed: ULong) : RandomNumberGenerator {
    private var state: ULong = seed

    override fun next(): ULong {
        // ULong addition wraps modulo 2^64, so the state never overflows; because the increment
        // comes before mixing, the first output already differs from the raw seed.
        state += GOLDEN_GAMMA
        var z = state
        // Both multiplications also wrap modulo 2^64.
        z = (z xor (z shr 30)) * 0xBF58476D1CE4E5B9uL
        z = (z xor (z shr 27)) * 0x94D049BB133111EBuL
        return z xor (z shr 31)
    }

    private companion object {
        /** The golden-ratio increment, added to the state before mixing. */
        val GOLDEN_GAMMA: ULong = 0x9E3779B97F4A7C15uL
    }
}
