package app.zenmerex.android.ui.clubs

/**
 * Run [change] and call [onRemoved] only once it has finished; a change that
 * throws never reaches [onRemoved].
 */
internal suspend fun clubWorkoutRemoveAfterChange(
    change: suspend () -> Unit,
    onRemoved: () -> Unit,
) {
    change()
    // Awaited in sequence, so onRemoved follows a finished change.
    onRemoved()
}
