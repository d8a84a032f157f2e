package app.zenmerex.android.app

import app.zenmerex.android.ble.PM5Log

/** Collects the PM5 log lines forever; the state flow never completes. */
internal suspend fun collectLogLines(model: SettingsTabModel, log: PM5Log) {
    // Suspends until the calling coroutine is cancelled, so run it in its own coroutine.
    log.linesFlow.collect(LogLinesCollector(model))
}
