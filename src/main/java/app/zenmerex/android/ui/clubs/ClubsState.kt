package app.zenmerex.android.ui.clubs

import app.zenmerex.android.sync.ClubSummary
import app.zenmerex.android.sync.PendingAsk

/**
 * The club list screen's state. [Loading] is the first fetch and shows nothing.
 * [Failed] can keep the list that was on screen, so an error need not blank the
 * page.
 */
sealed interface ClubsState {
    val clubs: List<ClubSummary>
    val pending: List<PendingAsk>
    /**
     * Only Loaded is settled. Failed can still hold the last lists, so having clubs doesn't mean
     * they are current.
     */
    val settled: Boolean

    data object Loading : ClubsState {
        override val clubs: List<ClubSummary> = emptyList()
        override val pending: List<PendingAsk> = emptyList()
        override val settled = false
    }

    data class Loaded(
        override val clubs: List<ClubSummary>,
        override val pending: List<PendingAsk> = emptyList(),
    ) : ClubsState {
        override val settled = true
    }

    /**
     * The defaults let a failure with nothing yet on screen be built with no arguments.
     */
    data class Failed(
        override val clubs: List<ClubSummary> = emptyList(),
        override val pending: List<PendingAsk> = emptyList(),
    ) : ClubsState {
        override val settled = false
    }
}
