package app.zenmerex.android.ui.clubs

import app.zenmerex.android.sync.ClubInviteRow
import app.zenmerex.android.sync.SyncClient
import java.util.UUID

/**
 * Only the row's id is sent; errors reach the caller.
 */
suspend fun revokeClubInviteRow(api: SyncClient, clubId: UUID, row: ClubInviteRow) {
    api.revokeClubInvite(clubId = clubId, id = row.id)
}
