package app.zenmerex.android.ui.clubs

import app.zenmerex.android.domain.EffortAdjustment
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.sync.ClubSummary
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.SyncClient

/**
 * Everything the clubs screens need that lives outside tab state:
 *   - [pb5kSeconds] injects the user's PB5k for effort-scaling previews
 *   - [currentErg] tells the detail view which ErgType to use when the active
 *     club guides the user into a session
 *   - [onStartWorkout] hands the chosen template + effort factor off to the
 *     host.
 *   - [onOpenUrl] surfaces invite links to the host.
 */
class ClubsEnvironment(
    val client: SyncClient,
    val pb5kSeconds: (ErgType) -> Int?,
    val currentErg: () -> ErgType,
    val onStartWorkout: (WorkoutTemplate, EffortAdjustment) -> Unit,
    val onOpenUrl: (String) -> Unit,
    /** Access to the user's own personal sessions, so any of them can be
     *  posted directly to a club. Returns an empty list by default. */
    val myTemplates: suspend () -> List<WorkoutTemplate> = { emptyList() },
    /** Asks the host to push a *new* session for the given club. */
    val onPostNewSession: (ClubSummary) -> Unit = {},
    /** Asks the host to push a *new* session with the given erg, then hands
     *  the synced club-workout copy back so it can be added to the club's
     *  workout list. */
    val onCreateClubWorkout: (ClubSummary, ErgType?, (ClubWorkoutItem) -> Unit) -> Unit = { _, _, _ -> },
    /** Asks the host to edit a club workout, then hands the freshly
     *  synced version back so it can replace the club's copy. */
    val onEditClubWorkout: (ClubSummary, WorkoutTemplate, (WorkoutTemplate) -> Unit) -> Unit = { _, _, _ -> },
    /** The signed-in user's display name. Null when unavailable. */
    val myName: () -> String? = { null },
)
