package app.zenmerex.android.ui.clubs

import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.sync.SyncClient
import java.util.UUID

/**
 * Takes the workout out of the series, naming the club, series and workout by id.
 */
private suspend fun unplaceWorkoutFromSeries(
    api: SyncClient,
    clubId: UUID,
    series: SeriesSummary,
    workout: ClubWorkoutItem,
) {
    api.unplaceWorkout(clubId, series.id, workout.id)
}
