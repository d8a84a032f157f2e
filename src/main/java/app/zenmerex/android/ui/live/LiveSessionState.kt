/*
 * One immutable snapshot of a live rowing session, holding the interval plan, the position in it
 * and the live power figures; every field has a default, so calling the constructor with no
 * arguments gives the Rowing phase with no intervals.
 */
package app.zenmerex.android.ui.live

import app.zenmerex.android.domain.CompletedLap
import app.zenmerex.android.domain.MetricDisplay
import app.zenmerex.android.domain.PreparedInterval
import app.zenmerex.android.domain.RunPhase

data class LiveSessionState(
    val phase: RunPhase = RunPhase.Rowing,
    val intervals: List<PreparedInterval> = emptyList(),
    val currentIndex: Int = 0,
    val progressInCurrent: Double = 0.0,
    val activeTemplateTitle: String? = null,
    val isPlanless: Boolean = false,
    val pausedMidWorkout: Boolean = false,
    val autoPaused: Boolean = false,
    val isProgrammingPM5: Boolean = false,
    val currentLiveWatts: Int = 0,
    val steeringWatts: Int = 0,
    val currentIntervalNeedsNext: Boolean = false,
    val fitFailure: String? = null,
    val metricDisplay: MetricDisplay = MetricDisplay.default,
    val pb5kSeconds: Int? = null,
    val isLive: Boolean = false,
    val liveLinks: LiveEventLinks? = null,
    val completedLaps: List<CompletedLap> = emptyList(),
    val currentRunId: Int = 0,
) {
    /**
     * This is null when intervals is empty or currentIndex is out of range; for example, with
     * three intervals and currentIndex 3 it returns null instead of throwing.
     */
    val currentInterval: PreparedInterval? get() = intervals.getOrNull(currentIndex)
    /**
     * These flags are derived from phase rather than stored, so they cannot disagree with it.
     */
    val isPaused: Boolean get() = phase == RunPhase.Paused
    val isAwaitingFirstStroke: Boolean get() = phase == RunPhase.Armed
}
