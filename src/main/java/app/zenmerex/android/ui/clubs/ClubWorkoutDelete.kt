package app.zenmerex.android.ui.clubs

import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.SyncClient
import java.util.UUID

/** Delete the workout from the club. */
suspend fun clubWorkoutDelete(client: SyncClient, clubId: UUID, workout: ClubWorkoutItem) {
    // A failed call propagates to the caller; nothing is caught here.
    client.deleteClubWorkout(clubId, workout.id)
}
