package app.zenmerex.android.ui.clubs

import app.zenmerex.android.sync.SyncClient
import java.util.UUID

private suspend fun clearClubImage(api: SyncClient, clubId: UUID) {
    // Any exception from removeClubImage propagates to the caller; nothing is caught here.
    api.removeClubImage(clubId)
}
