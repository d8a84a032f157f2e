package app.zenmerex.android.app

import androidx.compose.runtime.MutableState
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.sync.VersionCost
import java.time.Instant

/**
 * The edit sheet's Save. The edit is stamped and checked with the sync layer:
 * when it reports a version cost, the edit is staged in [versionAsk] to be
 * confirmed. Otherwise it is saved right away and the list reloaded.
 */
internal suspend fun saveEditedTemplate(
    saving: WorkoutTemplate,
    scope: RealmScope,
    model: WorkoutsTabModel,
    versionAsk: MutableState<Pair<WorkoutTemplate, VersionCost>?>,
) {
    // The edit is stamped before the cost check, so a staged edit keeps that time when later
    // confirmed.
    val edited = saving.copy(updatedAt = Instant.now())
    val cost = scope.sync.versionCost(edited)
    // A non-null cost means nothing is saved here; the staged pair awaits confirmation.
    if (cost != null) {
        versionAsk.value = edited to cost
        return
    }
    // A failed save is passed on to the caller, and the list reloads either way.
    try { scope.templates.save(edited) } finally { model.reload() }
}
