/*
 * Fetches a preview of a proposed series schedule change from the sync client and stores it in
 * Compose state, so composables reading that state recompose.
 */
package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.MutableState
import app.zenmerex.android.sync.SchedulePreview
import app.zenmerex.android.sync.SeriesSchedule
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.sync.SyncClient
import java.util.UUID

private suspend fun previewScheduleChange(
    api: SyncClient,
    clubId: UUID,
    series: SeriesSummary,
    change: SeriesSchedule,
    preview: MutableState<SchedulePreview?>,
) {
    val result = api.previewSchedule(clubId, series.id, change)
    // If the request throws, this line is never reached and the earlier preview stays in place.
    preview.value = result
}
