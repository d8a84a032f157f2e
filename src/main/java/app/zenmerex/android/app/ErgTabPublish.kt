package app.zenmerex.android.app

import androidx.compose.runtime.MutableState
import app.zenmerex.android.sync.PublishResult
import app.zenmerex.android.ui.library.WorkoutListRow

/** Publishes the row's workout; on success the result becomes the sharing
 *  state, a failure is dropped. */
internal suspend fun publishErgWorkout(scope: RealmScope, row: WorkoutListRow, sharing: MutableState<PublishResult?>) {
    // On failure or a null result, sharing keeps its previous value.
    runCatching { scope.client.publishWorkout(row.id) }
        .getOrNull()
        ?.let { sharing.value = it }
}
