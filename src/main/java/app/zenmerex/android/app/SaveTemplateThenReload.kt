package app.zenmerex.android.app

import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.sync.VersionChoice

/** Saves a template locally, records the edit as a new version, then reloads the model. */
class SaveTemplateThenReload(
    private val scope: RealmScope,
    private val edit: WorkoutTemplate,
    private val model: WorkoutsTabModel,
) {
    suspend operator fun invoke() {
        // A failed local save is ignored; the versioned save still runs.
        runCatching { scope.templates.save(edit) }
        // The Boolean result is dropped here, so no template pull follows this save.
        scope.sync.saveEdit(edit, VersionChoice.Version)
        // Skipped if saveEdit throws.
        model.reload()
    }
}
