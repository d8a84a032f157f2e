package app.zenmerex.android.app

import app.zenmerex.android.persistence.SessionJournal
import java.io.File
import kotlinx.coroutines.CoroutineScope

/** Consume any on-disk session journal, saving each recovered session the repository doesn't
 *  already hold, then sync every recovered session, ignoring sync failures. */
internal class ConsumeJournalAndSync(private val journalFile: File, private val scope: RealmScope) {
    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        // Each sync is wrapped in runCatching, so one failing session neither stops the remaining
        // syncs nor escapes from invoke.
        SessionJournal.consumeAll(
            journalFile,
            { id -> scope.sessions.hasSession(id) },
            { r -> scope.sessions.save(r.session, r.templateId, r.templateTitle, r.runs) },
        ).forEach { r ->
            runCatching { scope.sync.syncSession(r.session, r.templateId, r.templateTitle, runs = r.runs) }
        }
    }
}
