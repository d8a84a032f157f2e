/*
 * Decodes a backend session payload into a data class and converts it into the domain session and
 * its performed runs. Snake_case JSON keys map to Kotlin properties, and ids and timestamps go
 * through custom serializers. Optional keys fall back to null or an empty list when absent.
 * asSession and asRuns read the same decoded object independently, so they can be called in any
 * order.
 */
package app.zenmerex.android.sync

import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.InstantSerializer
import app.zenmerex.android.domain.PerformedRun
import app.zenmerex.android.domain.Recording
import app.zenmerex.android.domain.Session
import app.zenmerex.android.domain.UUIDSerializer
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Full session detail from the backend, including the `recording` and the
 * `performed_workouts` payloads.
 */
@Serializable
internal data class RemoteSessionDetail(
	@Serializable(with = UUIDSerializer::class)
	val id: UUID,
	@Serializable(with = InstantSerializer::class) @SerialName("started_at")
	val startedAt: Instant,
	@Serializable(with = InstantSerializer::class) @SerialName("ended_at")
	val endedAt: Instant? = null,
	@SerialName("template_title") val templateTitle: String? = null,
	val recording: Recording,
	@SerialName("performed_workouts") val performedWorkouts: List<PerformedWorkout> = emptyList(),
	val timezone: String? = null,
	@SerialName("erg_type") val ergType: ErgType? = null,
	@SerialName("elapsed_seconds") val elapsedSeconds: Double? = null
) {
	// Non-positive elapsed times are treated as unknown.
	fun asSession(): Session = Session(
		id = id,
		startedAt = startedAt,
		endedAt = endedAt,
		recording = recording,
		elapsedSeconds = elapsedSeconds?.takeIf { it > 0.0 },
		ergType = ergType,
		timeZoneIdentifier = timezone
	)

	/**
	 * Keeps the backend's order, one run per performed workout; if the performed_workouts key was
	 * absent, the default empty list gives no runs.
	 */
	fun asRuns(): List<PerformedRun> = performedWorkouts.map { it.asRun() }
}
