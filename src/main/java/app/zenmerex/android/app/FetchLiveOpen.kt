package app.zenmerex.android.app

import app.zenmerex.android.sync.LiveOpen
import java.util.UUID

/** Fetch the open live event for [id] through the scope's sync client. */
internal class FetchLiveOpen(private val scope: RealmScope) {
    /**
     * Passes the client's result, including null, straight through, with no caching.
     */
    suspend operator fun invoke(id: UUID): LiveOpen? = scope.client.fetchLiveOpen(id)
}
