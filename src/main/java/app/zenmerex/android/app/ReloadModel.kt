package app.zenmerex.android.app

/** Reloads the workouts tab model. */
class ReloadModel(private val model: WorkoutsTabModel) {
    /**
     * Reload only; nothing is saved or pulled before it.
     */
    suspend operator fun invoke() {
        model.reload()
    }
}
