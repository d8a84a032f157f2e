package app.zenmerex.android.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The attempts at a workout and the best result per set. */
@Serializable
data class WorkoutHistory(
  val attempts: List<WorkoutAttempt> = emptyList(),
  @SerialName("per_set") val perSet: List<SetBest> = emptyList(),
) {
  companion object {
    /**
     * Equals what decoding gives when both attempts and per_set are absent.
     */
    val empty = WorkoutHistory()
  }
}
