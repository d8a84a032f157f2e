package app.zenmerex.android.ui.clubs

/** Runs the completion callback. */
internal suspend fun runOnDone(onDone: () -> Unit) = onDone()
