package app.zenmerex.android.ui.clubs

/** Calls back once the placement is done. */
private suspend fun notifyPlacementDone(onDone: () -> Unit) {
    // Runs on the calling coroutine, so a throw from onDone reaches the caller.
    onDone()
}
