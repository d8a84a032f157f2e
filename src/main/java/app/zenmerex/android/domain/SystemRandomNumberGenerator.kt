package app.zenmerex.android.domain

import java.security.SecureRandom

/**
 * The app's non-replayable random source, backed by [SecureRandom].
 */
class SystemRandomNumberGenerator : RandomNumberGenerator {
    /**
     * Not seedable, so its draws can't be replayed, unlike SplitMix64.
     */
    private val source = SecureRandom()

    override fun next(): ULong = source.nextLong().toULong()
}
