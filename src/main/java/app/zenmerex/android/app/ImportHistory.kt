/*
 * Forwards a history import to the client held by the realm scope and returns the client's report
 * unchanged.
 */
package app.zenmerex.android.app

import app.zenmerex.android.sync.ErgZoneImport
import app.zenmerex.android.sync.ImportHistoryReport
import java.util.UUID

/** Imports the selected history entries. */
class ImportHistory(private val scope: RealmScope) {
    /**
     * Suspends until the client call finishes, and any exception it throws reaches the caller.
     */
    suspend operator fun invoke(
        id: UUID,
        entries: List<ErgZoneImport.Result>,
        ids: List<Int>,
    ): ImportHistoryReport = scope.client.importHistory(id, entries, ids)
}
