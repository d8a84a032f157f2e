package app.zenmerex.android.ui.clubs

/**
 * Declared suspend but never suspends; onDeleted runs directly on the calling coroutine.
 */
private suspend fun notifyDeleted(onDeleted: () -> Unit) {
    onDeleted()
}
