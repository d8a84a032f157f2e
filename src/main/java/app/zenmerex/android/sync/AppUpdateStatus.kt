package app.zenmerex.android.sync

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * In-process app update state.
 *
 * It only OBSERVES: a `Recommended` advisory is raised when the server reports a newer app copy,
 * and a `Required` gate is raised when the backend demands an update. Nothing here triggers an
 * install. A recommendation the user dismissed stays dismissed for the rest of the session; a
 * required gate is never cleared by recommendation changes.
 */
class AppUpdateStatus : UpdateStatusSink {

    /** The whole observable state in ONE flow so the UI layer reacts to a single source. */
    sealed interface State {
        /** No advisory and no required update. */
        data object Fine : State

        /** A newer app copy is recommended. */
        data object Recommended : State

        /** The backend requires an update; carries the server message and an optional store URL. */
        data class Required(val message: String, val storeUrl: String?) : State
    }

    /** Whether the recommended advisory was dismissed for the rest of the session. */
    private var dismissedRecommendation = false

    /**
     * Starts as Fine. Only [observe] or [requireUpdate] move it away from that.
     */
    private val current = MutableStateFlow<State>(State.Fine)

    /** The observable state; the UI layer renders the advisory or dialog from this. */
    val state: StateFlow<State> = current.asStateFlow()

    /**
     * Record whether the server recommends a newer app copy.
     *
     * Sets [State.Recommended] unless dismissed; clears it back to [State.Fine] once no longer
     * recommended; leaves a [State.Required] gate untouched.
     */
    override fun observe(recommended: Boolean) {
        // A required gate is not part of the recommended advisory lifecycle; do not touch it.
        if (current.value is State.Required) return
        // Once dismissed, a recommendation leaves the state as it is, so Fine stays Fine for the
        // rest of the session.
        if (recommended && !dismissedRecommendation) {
            current.value = State.Recommended
        } else if (!recommended && current.value is State.Recommended) {
            // Only a showing advisory is cleared. Fine is left alone, so repeated false reports do
            // not re-emit.
            current.value = State.Fine
        }
    }

    /** Record that the backend requires an update, with its message and an optional store URL. */
    override fun requireUpdate(message: String, storeUrl: String?) {
        // This overwrites any state, including an earlier Required, so the latest message wins. No
        // method here leaves Required.
        current.value = State.Required(message = message, storeUrl = storeUrl)
    }

    /**
     * Clear the RECOMMENDED advisory for the rest of the session. This never clears a required gate.
     */
    fun dismissRecommendation() {
        // The flag is set even when no advisory is showing, so a recommendation that arrives later
        // stays hidden.
        dismissedRecommendation = true
        if (current.value is State.Recommended) current.value = State.Fine
    }
}
