/*
 * Holds one workout session whose metrics come partly from stored fields and partly from a
 * Recording; the secondary constructor builds that Recording by reducing event records from
 * startedAt, and derived properties read distance, calories, machine type and heart rate from it.
 */
package app.zenmerex.android.domain

import java.time.Instant
import java.util.UUID

data class Session(
    val id: UUID,
    val startedAt: Instant,
    val endedAt: Instant? = null,
    val recording: Recording,
    val totalCalories: Int? = null,
    val elapsedSeconds: Double? = null,
    val activeSeconds: Double? = null,
    val clubNote: String? = null,
    val clubCounted: Boolean? = null,
    val ergType: ErgType? = null,
    val timeZoneIdentifier: String? = null,
) {
    /**
     * Lets callers pass raw events instead of a Recording; reduction happens once, at
     * construction.
     */
    constructor(
        id: UUID,
        startedAt: Instant,
        endedAt: Instant? = null,
        events: List<SessionEventRecord>,
        totalCalories: Int? = null,
        elapsedSeconds: Double? = null,
        activeSeconds: Double? = null,
        clubNote: String? = null,
        clubCounted: Boolean? = null,
        ergType: ErgType? = null,
        timeZoneIdentifier: String? = null,
    ) : this(
        id = id,
        startedAt = startedAt,
        endedAt = endedAt,
        recording = Recording.reduce(events, startedAt),
        totalCalories = totalCalories,
        elapsedSeconds = elapsedSeconds,
        activeSeconds = activeSeconds,
        clubNote = clubNote,
        clubCounted = clubCounted,
        ergType = ergType,
        timeZoneIdentifier = timeZoneIdentifier,
    )

    val totalMeters: Double get() = recording.totalMeters

    val ergTypeFromStream: ErgType?
        get() = recording.machineType?.let { ErgType.fromMachineType(it) }

    /**
     * A stored ergType wins; the machine type reported by the recording is only a fallback, and
     * both may be null.
     */
    val resolvedErgType: ErgType? get() = ergType ?: ergTypeFromStream

    val totalCaloriesFromStream: Int? get() = recording.calories

    data class HeartRateStats(val average: Int?, val maximum: Int?)

    val heartRateStats: HeartRateStats get() = recording.heartRateStats
}
