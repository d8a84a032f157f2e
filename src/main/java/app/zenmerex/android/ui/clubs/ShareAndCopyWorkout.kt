package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.SyncClient
import java.util.UUID

// Share a builder workout to the club, then make a copy of it that is not on its
// own, remember it for the template and pick it.
private suspend fun shareAndCopyWorkout(
    api: SyncClient,
    clubId: UUID,
    template: WorkoutTemplate,
    copiesByTemplate: SnapshotStateMap<UUID, ClubWorkoutItem>,
    copied: MutableState<ClubWorkoutItem?>,
    picked: MutableState<UUID?>,
) {
    val shared = api.shareWorkoutToClub(clubId, template.id)
    // The copy is made from the shared item's id, not the template id, so sharing must finish
    // first. If this call throws, nothing below is updated.
    val made = api.setClubWorkoutOnItsOwn(clubId, shared.id, false)
    // Keyed by template id, so sharing the same template again replaces its remembered copy.
    copiesByTemplate[template.id] = made
    copied.value = made
    picked.value = made.id
}
