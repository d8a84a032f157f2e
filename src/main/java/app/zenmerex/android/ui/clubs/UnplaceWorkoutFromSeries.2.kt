package app.zenmerex.android.ui.clubs

import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.sync.SyncClient
import java.util.UUID

/**
 * Removes a workout from a series; unlike placing, no confirmation flag is sent.
 */
internal suspend fun unplaceWorkoutFromSeries(
    api: SyncClient,
    clubId: UUID,
    series: SeriesSummary,
    workout: ClubWorkoutItem,
) = api.unplaceWorkout(clubId, series.id, workout.id)
