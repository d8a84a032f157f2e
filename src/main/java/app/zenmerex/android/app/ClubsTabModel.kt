package app.zenmerex.android.app

import app.zenmerex.android.persistence.PendingAskCache
import app.zenmerex.android.sync.PendingAsk
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.sync.SyncCredentials
import app.zenmerex.android.ui.clubs.ClubsState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Feeds the clubs tab from two server calls: the user's clubs and the pending asks.
 *
 * A successful asks load replaces the cached pending asks whole. A failed load keeps what was
 * shown before for the part that failed and reports the state as failed.
 */
class ClubsTabModel(
    private val client: SyncClient,
    private val credentials: SyncCredentials,
    private val asks: PendingAskCache,
    private val scope: CoroutineScope,
) {

    /**
     * Starts as Failed with the cached asks, so they show before the first refresh completes, or
     * as Loading when none are cached.
     */
    private val current = MutableStateFlow<ClubsState>(
        asks.load().map { PendingAsk(it.clubId, it.name) }.let { if (it.isEmpty()) ClubsState.Loading else ClubsState.Failed(pending = it) },
    )
    val state: StateFlow<ClubsState> = current.asStateFlow()

    private var generation = 0

    fun refresh(): Job = scope.launch {
        if (!credentials.isSignedIn) {
            // Signed out: nothing to show.
            generation++
            current.value = ClubsState.Loaded(clubs = emptyList(), pending = emptyList())
            return@launch
        }
        // Only the refresh holding the latest generation writes state; older ones drop their
        // results.
        val mine = ++generation
        // Both calls run and are awaited even when one of them fails.
        val clubsCall = async { runCatching { client.fetchMyClubs() } }
        val asksCall = async { runCatching { client.fetchPendingAsks() } }
        val clubs = clubsCall.await()
        val sentAsks = asksCall.await()
        // A newer refresh started meanwhile; its result wins.
        if (mine != generation) return@launch

        // A failed call falls back to what is on screen now, per part.
        val clubsShown = clubs.getOrNull() ?: current.value.clubs
        val pendingShown = sentAsks.getOrNull()
            ?: current.value.pending
        // The cache is written only on success, so a failed load never clears it; an empty
        // successful list does.
        if (sentAsks.isSuccess) asks.save(pendingShown.map { PendingAskCache.Stored(it.clubId, it.name) })

        // Loaded needs both calls to succeed.
        current.value = if (clubs.isSuccess && sentAsks.isSuccess) {
            ClubsState.Loaded(clubs = clubsShown, pending = pendingShown)
        } else {
            ClubsState.Failed(clubs = clubsShown, pending = pendingShown)
        }
    }
}
