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

/** Saves [ended] into the scope's repository, then hands it to sync; a sync failure leaves it queued. */
internal suspend fun saveAndSync(ended: EndedSession, scope: RealmScope) {
    saveSession(ended.session, scope, ended.template, ended.performedRuns, ended.effortRatio, ended)
    runCatching {
        scope.sync.syncSession(
            ended.session, ended.template?.id, ended.template?.title,
            ended.effortRatio, ended.performedRuns, ended.logbookTarget,
        )
    }
}
