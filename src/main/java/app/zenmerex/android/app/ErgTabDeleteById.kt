package app.zenmerex.android.app

import java.util.UUID

/** Removes a local workout by id and the synced copy, then reloads the list. */
internal suspend fun deleteErgWorkoutById(scope: RealmScope, id: UUID, model: WorkoutsTabModel) {
    // A local delete failure is ignored, so the sync delete still runs.
    runCatching { scope.templates.delete(id) }
    scope.sync.deleteTemplate(id)
    model.reload()
}
