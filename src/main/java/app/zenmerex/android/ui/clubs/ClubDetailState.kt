/*
 * Models the three stages of fetching one club's detail as a sealed set of states, each exposing
 * detail, workouts, series and a settled flag, so the UI can read them without checking which case
 * it holds.
 */
package app.zenmerex.android.ui.clubs

import app.zenmerex.android.sync.ClubDetail
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.SeriesSummary

sealed interface ClubDetailState {
    val workouts: List<ClubWorkoutItem>
    val series: List<SeriesSummary>

    data object Loading : ClubDetailState {
        override val detail: ClubDetail? = null
        override val settled: Boolean = false
        override val workouts: List<ClubWorkoutItem> = emptyList()
        override val series: List<SeriesSummary> = emptyList()
    }

    data class Loaded(
        override val detail: ClubDetail,
        override val workouts: List<ClubWorkoutItem> = emptyList(),
        override val series: List<SeriesSummary> = emptyList(),
    ) : ClubDetailState {
        override val settled: Boolean = true
    }

    /**
     * Settled like Loaded but with no detail, yet it can still carry any workouts and series
     * passed to it.
     */
    data class Failed(
        override val workouts: List<ClubWorkoutItem> = emptyList(),
        override val series: List<SeriesSummary> = emptyList(),
    ) : ClubDetailState {
        override val detail: ClubDetail? = null
        override val settled: Boolean = true
    }

    /**
     * Non-null only in Loaded.
     */
    val detail: ClubDetail?

    val settled: Boolean
}
