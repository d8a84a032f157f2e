package app.zenmerex.android.ui.clubs

import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.PlacementChange
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.sync.SyncClient
import java.util.UUID

// Run the place call. The last flag is only set when the sheet asks about going
// always-open and the user chose to keep it.
private suspend fun placeWorkoutInSeries(
    api: SyncClient,
    clubId: UUID,
    series: SeriesSummary,
    workout: ClubWorkoutItem,
    change: PlacementChange,
    asksAboutAlwaysOpen: Boolean,
    keeping: Boolean,
    confirm: Boolean,
) {
    // Keeping counts only when the sheet asked: keeping=true with asksAboutAlwaysOpen=false still
    // sends false.
    val promote = asksAboutAlwaysOpen && keeping
    // confirm is passed through as given, apart from promote.
    api.placeWorkout(clubId, series.id, workout.id, change, confirm, promote)
}
