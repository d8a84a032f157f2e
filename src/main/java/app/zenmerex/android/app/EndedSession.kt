package app.zenmerex.android.app

import app.zenmerex.android.domain.PerformedRun
import app.zenmerex.android.domain.Session
import app.zenmerex.android.domain.WorkoutTemplate

/**
 * A session that has just ended, with what its save needs: the template of its last run (if
 * any), its performed runs, the effort ratio and, once the save prompt has answered, the
 * Logbook target.
 */
data class EndedSession(
    val session: Session,
    val template: WorkoutTemplate?,
    val performedRuns: List<PerformedRun>,
    val effortRatio: Double?,
    val logbookTarget: String? = null,
) {
    /** Active (rowed) seconds, 0 when the session has none. */
    val activeSeconds: Double get() = session.activeSeconds ?: 0.0
}
