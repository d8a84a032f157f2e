package app.zenmerex.android.ui.clubs

import app.zenmerex.android.sync.JoinRequest
import app.zenmerex.android.sync.SyncClient
import java.util.UUID

/** Approve a join request. */
private suspend fun approveRequest(api: SyncClient, clubId: UUID, request: JoinRequest) {
    // Only request.id is passed; the other JoinRequest fields are ignored here.
    api.approveClubRequest(clubId, request.id)
}
