/*
 * Immutable state for a PM5 test walk: the case list with a cursor, connection and run flags, a
 * capture tally, the latest status broadcast and log lines; every field has a default, so a
 * no-argument instance is the starting state.
 */
package app.zenmerex.android.ui.settings

import app.zenmerex.android.domain.PM5TestWalkCases

/** Test-walk screen state. */
data class PM5TestWalkState(
    val cases: List<PM5TestWalkCases.Case> = emptyList(),
    val started: Boolean = false,
    val index: Int = 0,
    val isConnected: Boolean = false,
    val isProgramming: Boolean = false,
    val isPaused: Boolean = false,
    val capturedCount: Int = 0,
    val lastCaptureNote: String = "",
    val broadcast: Broadcast? = null,
    val logLines: List<String> = emptyList(),
) {
    /**
     * One status snapshot held as plain integers; the parent keeps at most one and defaults to
     * null.
     */
    data class Broadcast(
        val workoutType: Int,
        val workoutState: Int,
        val rowingState: Int,
        val distanceMeters: Int,
        val elapsedSeconds: Int,
    )
}
