package app.zenmerex.android.ui.history

import app.zenmerex.android.domain.PerformedRun
import app.zenmerex.android.domain.Session
import app.zenmerex.android.sync.WorkoutAttempt

/**
 * Full session metadata: domain row plus loaded children (performed runs,
 * pieces and the workouts they belong to). [templateTitle] may be null.
 * [pb5kSeconds] / [isPB] carry the 5K personal-best information.
 */
data class SessionDetail(
    val session: Session,
    val templateTitle: String?,
    val runs: List<PerformedRun> = emptyList(),
    val pb5kSeconds: Int? = null,
    val isPB: Boolean = false,
    val pieces: List<SessionPiece> = emptyList(),
    val workouts: List<SessionWorkout> = emptyList(),
    // Workout attempts attached to this session; empty when there are none.
    val attempts: List<WorkoutAttempt> = emptyList(),
)
