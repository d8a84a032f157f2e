package app.zenmerex.android.ui.clubs

import app.zenmerex.android.sync.SyncClient
import java.util.UUID

private suspend fun regenerateClubCode(api: SyncClient, clubId: UUID) {
    // Any value returned by regenerateClubCode is discarded; this function returns Unit.
    api.regenerateClubCode(clubId)
}
