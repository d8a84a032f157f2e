package app.zenmerex.android.ui.clubs

import app.zenmerex.android.sync.SyncClient
import java.util.UUID

private suspend fun deleteClub(api: SyncClient, clubId: UUID) {
    // Exceptions from deleteClub propagate, so whatever the caller runs next is skipped.
    api.deleteClub(clubId)
}
