package app.zenmerex.android.app

import app.zenmerex.android.ui.library.WorkoutListRow

/** Removes a local workout and the synced copy, then reloads the list. */
internal suspend fun deleteErgWorkoutRow(scope: RealmScope, row: WorkoutListRow, model: WorkoutsTabModel) {
    // A local delete failure is ignored, so the sync delete still runs.
    runCatching { scope.templates.delete(row.id) }
    scope.sync.deleteTemplate(row.id)
    model.reload()
}
