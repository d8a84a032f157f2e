package app.zenmerex.android.app

import app.zenmerex.android.domain.LiveTick
import java.util.UUID

/** Post one live progress tick to the given event through the scope's sync client. */
internal class PostLiveTick(private val scope: RealmScope) {
    suspend operator fun invoke(event: UUID, tick: LiveTick) {
        // Exceptions from the client reach the caller; nothing is caught here.
        scope.client.postLiveTick(event, tick)
    }
}
