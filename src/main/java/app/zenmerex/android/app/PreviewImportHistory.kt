/*
 * Builds an import preview by passing the title, erg type and parsed entries to the scope's
 * client, keeping no state here.
 */
package app.zenmerex.android.app

import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.sync.ErgZoneImport
import app.zenmerex.android.sync.HistoryPreview

/** Previews a history import. */
class PreviewImportHistory(private val scope: RealmScope) {
    /**
     * Entries pass through as given, so an empty list reaches the client unchanged.
     */
    suspend operator fun invoke(
        title: String,
        erg: ErgType,
        entries: List<ErgZoneImport.Result>,
    ): HistoryPreview = scope.client.previewImportHistory(title, erg, entries)
}
