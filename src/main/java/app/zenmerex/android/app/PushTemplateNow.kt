/*
 * Sends one edited template to the scope's sync layer at once.
 */
package app.zenmerex.android.app

import app.zenmerex.android.domain.WorkoutTemplate

class PushTemplateNow(private val scope: RealmScope) {
    /** Pushes a template right away. */
    suspend operator fun invoke(edit: WorkoutTemplate) {
        // Failures from sync propagate to the caller.
        scope.sync.pushTemplateNow(edit)
    }
}
