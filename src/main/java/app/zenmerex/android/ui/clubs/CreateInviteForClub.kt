package app.zenmerex.android.ui.clubs

import app.zenmerex.android.sync.SyncClient
import java.util.UUID

/**
 * Errors from the server call reach the caller; the invite list is not refreshed here.
 */
suspend fun createInviteForClub(api: SyncClient, clubId: UUID) {
    api.createClubInvite(clubId)
}
