package app.zenmerex.android.app

import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.sync.VersionChoice

/** Saves the edit as a new template, pulls templates when that succeeded, then reloads the model. */
class SaveAsNewAndReload(
    private val scope: RealmScope,
    private val edit: WorkoutTemplate,
    private val model: WorkoutsTabModel,
) {
    suspend operator fun invoke() {
        // The pull runs only when saveEdit returns true, but the reload below always runs.
        if (scope.sync.saveEdit(edit, VersionChoice.SaveAsNew)) scope.sync.pullTemplates(scope.templates)
        model.reload()
    }
}
