package app.zenmerex.android.sync

import app.zenmerex.android.domain.WorkoutOrder
import java.time.Instant
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * A null description becomes JsonNull, an explicit null value, rather than no element.
 */
fun descriptionOnTheWire(description: String?): JsonElement = description?.let(::JsonPrimitive) ?: JsonNull

/**
 * The attempt holding this one's best: the one with its best session id when that is known,
 * else the PB on the same erg type.
 */
fun List<WorkoutAttempt>.best(attempt: WorkoutAttempt): WorkoutAttempt? {
  val sessionId = attempt.bestSessionId
  // A known session id matching no attempt gives null; it never falls back to the PB search.
  // Duplicates resolve to the first match.
  return if (sessionId != null) find { it.sessionId == sessionId }
  else find { it.isPb && it.ergType == attempt.ergType }
}

/**
 * When this workout is due, as computed by [WorkoutOrder] over its series and close time;
 * closed and upcoming entries count as unscheduled.
 */
val ClubWorkoutItem.deadline: Instant? get() = WorkoutOrder.deadline(
  series,
  closesAt,
  { it.archived },
  { it.state == ScheduleState.Closed || it.state == ScheduleState.Upcoming },
  { it.closesAt },
)
