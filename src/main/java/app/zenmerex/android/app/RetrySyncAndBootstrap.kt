package app.zenmerex.android.app

import kotlinx.coroutines.CoroutineScope

/** Retry all pending syncs, bootstrap the account's ownership, then pull the account's templates. */
internal class RetrySyncAndBootstrap(private val scope: RealmScope) {
    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        scope.sync.retryAll()
        // Runs strictly after retryAll, and only if it returns without throwing.
        scope.account.bootstrapAccountOwnership()
        scope.sync.pullTemplates(scope.templates)
    }
}
