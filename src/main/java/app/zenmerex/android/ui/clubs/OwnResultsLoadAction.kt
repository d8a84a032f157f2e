package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.snapshots.SnapshotStateMap

import app.zenmerex.android.sync.LeaderEntry
import app.zenmerex.android.sync.SyncClient

import java.util.UUID

/**
 * Fetches the club leaderboard for the workout and caches the current
 * user's entry (null when there is none). A failed fetch leaves the
 * cache untouched.
 */
internal class OwnResultsLoadAction(
    private val client: SyncClient,
    private val clubId: UUID,
    private val id: UUID,
    private val results: SnapshotStateMap<UUID, LeaderEntry?>,
) {
    suspend operator fun invoke() {
        val entries = runCatching {
            client.fetchClubLeaderboard(clubId, id)
        }.getOrNull() ?: return
        // A stored null records that the list loaded but held no entry for the current user.
        results[id] = entries.firstOrNull { it.isMe }
    }
}
