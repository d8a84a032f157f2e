package app.zenmerex.android.app

import androidx.compose.runtime.MutableState

import app.zenmerex.android.ui.history.HistoryEntry
import app.zenmerex.android.ui.history.RemoteSessionState
import app.zenmerex.android.ui.history.SessionDetail
import app.zenmerex.android.ui.history.SessionPiece
import app.zenmerex.android.sync.SyncError
import java.util.UUID

// Download one history session's full detail into a remote state. A null
// ergType falls back to the user's current erg type for the 5k PB.
internal suspend fun downloadSessionDetail(
    scope: RealmScope,
    entry: HistoryEntry,
    state: MutableState<RemoteSessionState>,
) {
    // runCatching also catches CancellationException, so a cancelled download ends as Failed
    // rather than propagating cancellation.
    state.value = runCatching { scope.client.fetchSessionDetail(entry.id) }.fold(
        onSuccess = { full ->
            RemoteSessionState.Downloaded(
                SessionDetail(
                    session = full.asSession(),
                    templateTitle = entry.title,
                    runs = full.asRuns(),
                    pb5kSeconds = scope.profile.pb5kSeconds(entry.ergType ?: scope.profile.currentErgType),
                    isPB = entry.isPB,
                    pieces = sessionPieces(scope, entry.id),
                ),
            )
        },
        onFailure = { t ->
            RemoteSessionState.Failed(t.message("Couldn't download this session. Try again."))
        },
    )
}

// The session's pieces as the server gives them; none when signed out or on a failure.
internal suspend fun sessionPieces(scope: RealmScope, id: UUID): List<SessionPiece> =
    runCatching { scope.client.fetchSessionPieces(id) }.getOrDefault(emptyList())
        .map { SessionPiece(it.classKey, it.durationS, it.distanceM, it.shapeReps, it.role) }

// Only SyncError text reaches the user, preferring serverDetail over its message.
private fun Throwable.message(fallback: String): String {
    val typed = this as? SyncError ?: return fallback
    return typed.serverDetail ?: typed.message ?: fallback
}
