package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.MutableState
import app.zenmerex.android.sync.SeriesSchedule
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.sync.SyncClient
import java.util.UUID

private suspend fun createNewSeries(
    onCreated: (SeriesSummary) -> Unit,
    api: SyncClient,
    clubId: UUID,
    schedule: SeriesSchedule,
    nameState: MutableState<String>,
) {
    // Only the trimmed text is sent, e.g. "  Tuesday  " becomes "Tuesday"; the field itself keeps
    // its spaces.
    val name = nameState.value.trim()
    val created = api.createSeries(clubId, name, schedule)
    // Runs only once the server has returned the created series.
    onCreated(created)
}
