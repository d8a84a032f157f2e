package app.zenmerex.android.ui.comparison

/**
 * Why a comparison can't be drawn, with the words the screen shows for it ([notice]).
 */
sealed interface ComparisonFailure {
    /** Two workouts that aren't the same piece. */
    data class NotComparable(val detail: String) : ComparisonFailure

    /** The server is out of reach. */
    data object Unreachable : ComparisonFailure

    /** Anything else, with its detail. */
    data class Error(val detail: String) : ComparisonFailure

    /** This failure, in the words the screen shows. */
    val notice: ComparisonNotice
        get() =
            when (this) {
                is NotComparable -> ComparisonNotice("Not the same piece", detail)
                // Unreachable and Error share one headline; only the message tells them apart, and
                // Unreachable's message is fixed.
                Unreachable -> ComparisonNotice(LOAD_FAILURE_TITLE, UNREACHABLE)
                is Error -> ComparisonNotice(LOAD_FAILURE_TITLE, detail)
            }

    companion object {
        /**
         * The headline for every failure except NotComparable.
         */
        const val LOAD_FAILURE_TITLE = "Couldn't load the comparison"
        const val UNREACHABLE = "Couldn't reach the server just now — please try again."
    }
}
