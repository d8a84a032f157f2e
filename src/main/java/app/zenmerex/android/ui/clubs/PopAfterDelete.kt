package app.zenmerex.android.ui.clubs

/**
 * Runs onPop synchronously and has no suspension point of its own.
 */
private suspend fun popAfterDelete(onPop: () -> Unit) {
    onPop()
}
