package app.zenmerex.android.app

import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.sync.ClubSummary
import app.zenmerex.android.sync.ClubWorkoutItem

/** An authoring request for a club workout: the target club plus the optional
 *  erg, plan and result callbacks. */
internal data class ClubAuthoring(
    val club: ClubSummary,
    /** Erg type to pre-tag the plan with. */
    val erg: ErgType? = null,
    val onCreated: ((ClubWorkoutItem) -> Unit)? = null,
    val plan: WorkoutTemplate? = null,
    /** Called with the saved plan after an edit. */
    val onSaved: ((WorkoutTemplate) -> Unit)? = null,
)
