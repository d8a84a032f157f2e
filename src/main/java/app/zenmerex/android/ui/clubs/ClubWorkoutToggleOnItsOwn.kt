package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.MutableState
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.SyncClient
import java.util.UUID

/** Persist the on-its-own flag, then show the workout the server returns. */
suspend fun clubWorkoutToggleOnItsOwn(
    client: SyncClient,
    clubId: UUID,
    workout: ClubWorkoutItem,
    on: Boolean,
    fresh: MutableState<ClubWorkoutItem>,
) {
    val returned = client.setClubWorkoutOnItsOwn(clubId, workout.id, on)
    // Only the server's answer is shown; if the call throws, the shown workout stays unchanged.
    fresh.value = returned
}
