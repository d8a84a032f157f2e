package app.zenmerex.android.app

import app.zenmerex.android.domain.RunPhase

/**
 * Diff-driven service control: start/restart when a session begins or its label
 * changes, stop when it ends, and release the service on dispose.
 */
internal class SessionForegroundController(
    private val start: (String?) -> Unit,
    private val stop: () -> Unit,
) {
    private var running = false
    private var title: String? = null
    fun update(phase: RunPhase, workoutTitle: String?) {
        val want = SessionForeground.shouldRun(phase)
        val label = SessionForeground.text(workoutTitle)
        when {
            // A restart happens only when the label changed. Repeated updates with the same title
            // do nothing.
            want && (!running || label != title) -> { start(label); running = true; title = label }
            !want && running -> { stop(); running = false; title = null }
        }
    }
    /**
     * Calls stop only if the service was started, so disposing after a session has ended does not
     * stop twice.
     */
    fun dispose() { if (running) stop(); running = false; title = null }
}
