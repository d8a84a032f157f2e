package app.zenmerex.android.ui.clubs

import app.zenmerex.android.sync.LeaderEntry

/**
 * A club's leaderboard. [Hidden] is its own settled state, distinct from an
 * empty [Loaded] board, so the page can say the table is hidden rather than
 * imply there are no rankings.
 */
sealed interface LeaderboardState {
    val board: List<LeaderEntry>
    /**
     * Hidden is settled with an empty board, so an empty board alone can't tell hidden from no
     * rankings.
     */
    val settled: Boolean

    data object Loading : LeaderboardState {
        override val board: List<LeaderEntry> = emptyList()
        override val settled = false
    }

    data class Loaded(override val board: List<LeaderEntry>) : LeaderboardState {
        override val settled = true
    }

    data object Hidden : LeaderboardState {
        override val board: List<LeaderEntry> = emptyList()
        override val settled = true
    }

    /**
     * Failed can keep the last board but is not settled.
     */
    data class Failed(override val board: List<LeaderEntry> = emptyList()) : LeaderboardState {
        override val settled = false
    }
}
