package app.zenmerex.android.ui.clubs

import app.zenmerex.android.sync.JoinRequest
import app.zenmerex.android.sync.SyncClient
import java.util.UUID

/** Decline a join request. */
private suspend fun declineRequest(api: SyncClient, clubId: UUID, request: JoinRequest) {
    // Only request.id is passed; the other JoinRequest fields are ignored here.
    api.declineClubRequest(clubId, request.id)
}
