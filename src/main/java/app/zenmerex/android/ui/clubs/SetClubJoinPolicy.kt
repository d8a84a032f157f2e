package app.zenmerex.android.ui.clubs

import app.zenmerex.android.sync.SyncClient
import java.util.UUID

private suspend fun setClubJoinPolicy(api: SyncClient, clubId: UUID, want: Boolean) {
    // want is passed through as is; client exceptions reach the caller uncaught.
    api.setClubJoinPolicy(clubId, want)
}
