package app.zenmerex.android.ui.clubs

import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.PlacementChange
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.sync.SyncClient
import java.util.UUID

/** Place a workout into a series. [confirmMovePlacement] resubmits the placement
 *  as confirmed. */
internal suspend fun placeWorkoutInSeries(
    api: SyncClient,
    clubId: UUID,
    series: SeriesSummary,
    workout: ClubWorkoutItem,
    change: PlacementChange,
    confirmMovePlacement: Boolean,
) = api.placeWorkout(
    clubId, series.id, workout.id,
    change, confirmMovePlacement,
)
