/*
 * Saves a template straight into the scope's local template store.
 */
package app.zenmerex.android.app

import app.zenmerex.android.domain.WorkoutTemplate

class SaveTemplate(private val scope: RealmScope) {
    suspend operator fun invoke(edit: WorkoutTemplate) {
        // Errors are not caught here, unlike in SaveTemplateThenReload.
        scope.templates.save(edit)
    }
}
