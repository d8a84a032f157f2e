package app.zenmerex.android.app

import app.zenmerex.android.domain.PerformedRun
import app.zenmerex.android.domain.Session
import app.zenmerex.android.domain.WorkoutTemplate

// Save a finished session together with the template it ran (if any),
// its performed runs, effort ratio and logbook target.
internal suspend fun saveSession(
    session: Session,
    scope: RealmScope,
    run: WorkoutTemplate?,
    performedRuns: List<PerformedRun>,
    effortRatio: Double?,
    ended: EndedSession,
) {
    // With no template, id and title are stored as null, but the session is still saved with its
    // runs, ratio and logbook target.
    scope.sessions.save(
        session,
        run?.id,
        run?.title,
        performedRuns,
        effortRatio,
        ended.logbookTarget,
    )
}
