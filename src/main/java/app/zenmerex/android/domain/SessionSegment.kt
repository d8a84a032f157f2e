package app.zenmerex.android.domain

import java.time.Instant
import java.util.UUID

/**
 * One segment of a session's timeline; segments are slices of the session's recording:
 *
 * - A **workout run** has the run's `title`, its template id and completion, and its `recording`
 *   sliced to the run's span.
 * - A **free-rowing stretch** is titled "Free rowing", has no template, no completion, and a
 *   `recording` sliced to a gap between runs.
 *
 * A session with no runs is one segment whose `title` is empty.
 */
data class SessionSegment(
    /** Snapshot of the run's name; empty for a session without runs. */
    val title: String,
    val templateId: UUID?,
    val isWorkout: Boolean,
    /** Null for free stretches. */
    val completion: Double?,
    val roles: List<SegmentRole>,
    val recording: Recording,
) {
    /** The wall-clock span this stretch's samples cover (first→last sample), or null when empty. */
    val sampleSpan: Pair<Instant, Instant>?
        get() {
            // Offsets are seconds from startedAt, and toLong drops any fraction. An empty list
            // returns null.
            val first = recording.samples.t.firstOrNull() ?: return null
            // The list has at least one element here, so this never returns null.
            val last = recording.samples.t.lastOrNull() ?: return null
            return recording.startedAt.plusSeconds(first.toLong()) to recording.startedAt.plusSeconds(last.toLong())
        }
}
