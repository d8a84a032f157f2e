package app.zenmerex.android.ui.clubs

import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.sync.ClubDetail
import app.zenmerex.android.sync.ClubSummary
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.JoinRequest
import app.zenmerex.android.sync.SeriesSummary

/**
 * Because the interface is sealed, a when over ClubRoute can be exhaustive without an else branch.
 * Adding a route means updating every such when.
 */
sealed interface ClubRoute {
    /**
     * Every route carries the club it belongs to, so any screen can read the club without matching
     * on the route type.
     */
    val club: ClubSummary
    data class Detail(override val club: ClubSummary) : ClubRoute
    /** Enlarged board for a single workout. */
    data class Board(override val club: ClubSummary, val workout: ClubWorkoutItem) : ClubRoute
    /** The full member list; [detail] is null until it has been fetched. */
    data class Members(override val club: ClubSummary,
                       val detail: ClubDetail?,
                       val loaded: Boolean) : ClubRoute
    /** [context] carries the dashboard state along with the route. */
    data class Activity(override val club: ClubSummary,
                        val context: ClubContext = ClubContext()) : ClubRoute
    /**
     * Carries a ClubContext like Activity. The default is an empty ClubContext().
     */
    data class Admin(override val club: ClubSummary,
                     val context: ClubContext = ClubContext()) : ClubRoute
    /**
     * current is the club's time zone string as it stands before editing.
     */
    data class AdminTimeZone(override val club: ClubSummary, val current: String) : ClubRoute
    /**
     * current may be null, unlike the time zone, so this screen must handle having no starting
     * value.
     */
    data class AdminColour(override val club: ClubSummary, val current: String?) : ClubRoute
    /** Pending join requests for the club. */
    data class AdminRequests(override val club: ClubSummary,
                             val requests: List<JoinRequest>) : ClubRoute
    /** The admin's invite links. */
    data class AdminInvites(override val club: ClubSummary,
                            val autoApprove: Boolean = false) : ClubRoute
    /** Recorded workouts of the club. */
    data class AdminHistory(override val club: ClubSummary) : ClubRoute
    /** Pulse settings. */
    data class AdminPulse(override val club: ClubSummary) : ClubRoute
    /** A leaderboard (Serie) plus the workouts that count toward it. */
    data class Series(override val club: ClubSummary, val series: SeriesSummary,
                      val context: ClubContext = ClubContext(),
                      val workouts: List<ClubWorkoutItem> = emptyList()) : ClubRoute
    /** A session's shared scoreboard. */
    data class Workout(override val club: ClubSummary, val workout: ClubWorkoutItem,
                       val context: ClubContext = ClubContext(),
                       /** The Serie this session belongs to and its legs; null when there is none. */
                       val series: SeriesSummary? = null,
                       val seriesWorkouts: List<ClubWorkoutItem> = emptyList(),
                       val edited: WorkoutTemplate? = null) : ClubRoute
    /** Edit a club-managed workout's details/settings. */
    data class WorkoutSettings(override val club: ClubSummary,
                               val workout: ClubWorkoutItem,
                               val context: ClubContext = ClubContext(),
                               val edited: WorkoutTemplate? = null,
                               val overWorkout: Boolean = false) : ClubRoute
    /** The club's list of Series. */
    data class AdminSeriesList(override val club: ClubSummary,
                               val context: ClubContext = ClubContext()) : ClubRoute
    /**
     * Editor for one Serie. Unlike Series, the workouts list has no default, so the caller must
     * supply it. created stays null unless a workout is passed in.
     */
    data class AdminSeries(override val club: ClubSummary, val series: SeriesSummary,
                           val workouts: List<ClubWorkoutItem>,
                           val context: ClubContext = ClubContext(),
                           val created: ClubWorkoutItem? = null) : ClubRoute
    /** Club-managed workouts. */
    data class ManageWorkouts(override val club: ClubSummary,
                              val context: ClubContext = ClubContext()) : ClubRoute
}
