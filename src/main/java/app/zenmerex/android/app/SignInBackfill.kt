package app.zenmerex.android.app

import app.zenmerex.android.ble.PM5Log
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.persistence.SessionRepository
import app.zenmerex.android.sync.AppSyncContext
import app.zenmerex.android.sync.SessionUpload
import app.zenmerex.android.sync.SignInBackfillPlan
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.sync.SyncCoordinator
import app.zenmerex.android.sync.SyncCredentials
import app.zenmerex.android.sync.TemplateUpload
import app.zenmerex.android.sync.diagnosticDescription

/**
 * What a sign-in and a sign-out do to the realm's sync state. At sign-in the token and name are
 * saved, then the local templates and sessions the server doesn't have yet are pushed (see
 * [SignInBackfillPlan]). With a [sync] coordinator they go through its queue, and a sign-out drops
 * the account's queued work; [Default] has no queue and pushes straight through a client of its own
 * (without a consent store to read, it sends heart rate as recorded).
 */
class SignInBackfill(private val sync: SyncCoordinator? = null) {

    suspend fun didSignIn(
        credentials: SyncCredentials,
        token: String,
        accountName: String?,
        templates: List<WorkoutTemplate>,
        sessions: List<SessionRepository.BackfillSession>,
    ) {
        credentials.saveToken(token)
        credentials.username = accountName
        val client = sync?.client ?: SyncClient(AppSyncContext(credentials))
        // When the server can't be asked, the plan pushes everything; the pushes are idempotent.
        val remoteTemplates = runCatching { client.fetchTemplates().associate { it.id to it.updatedAt } }.getOrNull()
        val onServer = runCatching {
            val found = client.reconcileSessions(sessions.map { it.session.id })
            (found.mine + found.foreign).toSet()
        }.getOrNull()
        val plan = SignInBackfillPlan.plan(
            localTemplates = templates,
            remoteTemplates = remoteTemplates,
            localSessionIds = sessions.map { it.session.id },
            onServer = onServer,
            deleted = sync?.memory?.tombstones ?: emptySet(),
        )
        PM5Log.add("[sync] sign-in backfill: ${plan.templates.size} templates, ${plan.sessions.size} sessions")
        for (template in templates.filter { it.id in plan.templates }) {
            if (sync != null) {
                sync.pushTemplateNow(template)
            } else {
                runCatching { client.pushTemplate(TemplateUpload.of(template)) }
                    .onFailure { PM5Log.add("[sync] backfill template FAILED ${it.diagnosticDescription}") }
            }
        }
        val byId = sessions.associateBy { it.session.id }
        for (id in plan.sessions) {
            val s = byId[id] ?: continue
            if (sync != null) {
                sync.syncSession(s.session, s.templateId, s.templateTitle, s.effortRatio, s.runs, s.logbookTarget)
            } else {
                val upload = SessionUpload.of(s.session, s.templateId, s.templateTitle, s.effortRatio, s.runs, s.logbookTarget, heartRate = true)
                runCatching { client.uploadSession(upload) }
                    .onFailure { PM5Log.add("[sync] backfill session FAILED ${it.diagnosticDescription}") }
            }
        }
    }

    /** Before the credentials are cleared: a plain sign-out sends what it can first; the account's queued work is then dropped. */
    suspend fun didSignOut(credentials: SyncCredentials, accountId: Int?, accountDeleted: Boolean) {
        val sync = sync ?: return
        if (!accountDeleted && credentials.isSignedIn) sync.flushNow()
        sync.dropQueuedWorkOf(accountId)
    }

    /** Queued work keyed to account [from] moves to account [to]. */
    suspend fun remapQueuedWork(from: Int, to: Int) {
        sync?.remapQueuedWork(from, to)
    }

    companion object {
        /** Saves the sign-in and pushes templates through a client of its own; no queue to drop or remap. */
        val Default = SignInBackfill()
    }
}
