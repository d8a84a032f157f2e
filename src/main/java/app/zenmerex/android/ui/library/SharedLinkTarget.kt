package app.zenmerex.android.ui.library

// -- Deep links -------------------------------------------------------

/**
 * A deep-link target resolved from an opened link.
 */
sealed interface SharedLinkTarget {
    /** Generation stamp; distinguishes otherwise equal targets. */
    val nonce: Long

    /** A share link; [code] is the shared workout's code. */
    data class Workout(val code: String, override val nonce: Long = System.nanoTime()) : SharedLinkTarget

    /** A link that isn't a single-workout share; [message] is shown as-is. */
    data class Elsewhere(val message: String, override val nonce: Long = System.nanoTime()) : SharedLinkTarget
}
