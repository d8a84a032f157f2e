package app.zenmerex.android.app

import kotlinx.coroutines.CoroutineScope

/** Retry all pending syncs, then bootstrap the account's ownership. */
internal class RetrySyncAndBootstrap(private val scope: RealmScope) {
    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        scope.sync.retryAll()
        // Runs strictly after retryAll, and only if it returns without throwing.
        scope.account.bootstrapAccountOwnership()
    }
}
