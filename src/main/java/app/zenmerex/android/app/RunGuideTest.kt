/*
 * Calls the guide test send or remove through the model's scope, then records the guide or an
 * error message on the model. Every path ends by clearing the busy flag and republishing.
 */
package app.zenmerex.android.app

import app.zenmerex.android.domain.ConnectionGuide
import app.zenmerex.android.sync.SyncError

import java.util.concurrent.CancellationException

/** Sends or removes the connection guide test session; a stale result (guideSeq moved on) is dropped. */
internal suspend fun runGuideTest(model: SettingsTabModel, remove: Boolean, mine: Long) {
    try {
        val fresh: ConnectionGuide =
            if (remove) model.scope.connectionGuide.removeTest() else model.scope.connectionGuide.sendTest()
        if (mine == model.guideSeq) model.guide = fresh
    } catch (e: CancellationException) {
        // Rethrown so cancellation stops the coroutine instead of showing as a failed test.
        throw e
    } catch (e: Throwable) {
        // Shows the server's detail when the error is a SyncError, otherwise a fixed message.
        model.guideTestError = (e as? SyncError)?.serverDetail
            ?: "Couldn’t send the test session. Try again in a moment."
    } finally {
        // Runs on success, stale result or failure.
        model.guideTestBusy = false
        model.publish()
    }
}
