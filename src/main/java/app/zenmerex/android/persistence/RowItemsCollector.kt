package app.zenmerex.android.persistence

import kotlinx.coroutines.flow.FlowCollector

/**
 * The collector [RowItemsFlow] forwards source emissions into.
 *
 * The emitted value itself is ignored: each emission re-reads the row items through
 * [SessionRepository.fetchRowItems] and passes them on.
 */
class RowItemsCollector<T>(
    private val collector: FlowCollector<List<SessionRepository.SessionRow>>,
    private val repository: SessionRepository,
    private val limit: Int?,
) : FlowCollector<T> {

    /**
     * The value is ignored. Each emission starts a fresh read, so the list reflects the store at
     * read time, not the value that triggered it.
     */
    override suspend fun emit(value: T) {
        collector.emit(repository.fetchRowItems(limit))
    }
}
