package app.zenmerex.android.persistence

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps every emission of [source] to the current row items from
 * [SessionRepository.fetchRowItems].
 */
class RowItemsFlow<T>(
    private val source: Flow<T>,
    private val repository: SessionRepository,
    private val limit: Int?,
) : Flow<List<SessionRepository.SessionRow>> {

    override suspend fun collect(collector: FlowCollector<List<SessionRepository.SessionRow>>) {
        // Each collect subscribes to source anew. Emissions are handled one at a time, so a slow
        // fetch delays the next.
        source.collect(RowItemsCollector(collector, repository, limit))
    }
}
