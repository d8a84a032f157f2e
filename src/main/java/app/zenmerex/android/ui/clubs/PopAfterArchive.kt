package app.zenmerex.android.ui.clubs

/**
 * Calls onPop at once; nothing here actually suspends.
 */
private suspend fun popAfterArchive(onPop: () -> Unit) {
    onPop()
}
