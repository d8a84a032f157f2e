package app.zenmerex.android.ui.clubs

import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.SeriesSummary
import java.util.UUID

/**
 * Callbacks used by the club detail; every hook defaults to a no-op.
 */
interface ClubDetailActions {
    /** Open a club workout's detail screen. */
    fun openWorkout(workout: ClubWorkoutItem) {}

    /**
     * Open a club workout's detail with the series it was reached from.
     * Defaults to the plain open.
     */
    fun openWorkout(workout: ClubWorkoutItem, seriesId: UUID?) = openWorkout(workout)

    /** Open a club series result. */
    fun openSeries(series: SeriesSummary) {}

    /** Open the club members roster. */
    fun openMembers() {}

    /** Open the club activity feed. */
    fun openActivity() {}

    /** Remove a club workout. */
    fun removeWorkout(workout: ClubWorkoutItem) {}

    /** Restore a removed club workout. */
    fun restoreWorkout(workout: ClubWorkoutItem) {}

    /** Load the user's own result for a club workout. */
    fun loadOwnResult(workoutId: UUID) {}

    /** Whether an action is in progress. */
    val busy: Boolean
        get() = false

    /**
     * None overrides nothing, so every hook keeps its default. Opening a workout with a series id
     * falls back to the one-argument open, which does nothing. busy always reads false, so no
     * action shows as in progress.
     */
    companion object {
        /** Actions that do nothing. */
        val None: ClubDetailActions = object : ClubDetailActions {}
    }
}
