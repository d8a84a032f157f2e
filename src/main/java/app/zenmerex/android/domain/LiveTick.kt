/*
 * Serializable live snapshot of a session, with helpers that build wire-form Lap entries from
 * completed laps and sum main work into one cumulative point; mainPoint matches the "work" and
 * "main" strings that lap writes.
 */
package app.zenmerex.android.domain

import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One live snapshot of a session's progress.
 */
@Serializable
data class LiveTick(
    @SerialName("session_id") @Serializable(with = UUIDSerializer::class) val sessionId: UUID,
    val seq: Int,
    val erg: String,
    val state: String,
    @SerialName("elapsed_s") val elapsedSeconds: Double,
    val laps: List<Lap>,
    val current: Lap? = null,
    /** Recent sample points, each a list of doubles. */
    val recent: List<List<Double>> = emptyList(),
) {
    @Serializable
    data class Lap(
        val kind: String,
        val role: String,
        @SerialName("duration_s") val durationSeconds: Double,
        @SerialName("distance_m") val distanceMeters: Double,
        val watts: Double? = null,
    )

    data class MainPoint(val seconds: Double, val metres: Double) {
        fun toList(): List<Double> = listOf(seconds, metres)
    }

    companion object {
        /**
         * Any kind other than Work becomes "rest" for both kind and role; negative time or
         * distance clamps to zero, and watts of zero or below become null, so 0 gives null and 180
         * gives 180.0.
         */
        fun lap(kind: IntervalKind, role: SegmentRole, seconds: Double, meters: Double, watts: Int) = Lap(
            kind = if (kind == IntervalKind.Work) "work" else "rest",
            role = if (kind == IntervalKind.Work) role.raw else "rest",
            durationSeconds = maxOf(0.0, seconds),
            distanceMeters = maxOf(0.0, meters),
            watts = watts.takeIf { it > 0 }?.toDouble(),
        )

        /**
         * Keeps only laps of the given run, in their original order; a lap whose interval index
         * matches no prepared interval falls back to the Main role.
         */
        fun laps(
            completed: List<CompletedLap>,
            run: Int,
            intervals: List<PreparedInterval>,
        ): List<Lap> = completed.filter { it.runId == run }.map { c ->
            val role = intervals.firstOrNull { it.index == c.intervalIndex }?.role ?: SegmentRole.Main
            lap(c.kind, role, c.actualSeconds, c.actualMeters, c.avgPower)
        }

        /** Cumulative (seconds, metres) over a run's completed + in-flight main work; null when both are zero. */
        fun mainPoint(laps: List<Lap>, current: Lap?): MainPoint? {
            var s = laps.filter { it.kind == "work" && it.role == "main" }.sumOf { it.durationSeconds }
            var d = laps.filter { it.kind == "work" && it.role == "main" }.sumOf { it.distanceMeters }
            // The in-flight lap counts only when it is also main work, so 60 s/250 m completed
            // plus 30 s/120 m current gives (90, 370).
            if (current != null && current.kind == "work" && current.role == "main") {
                s += current.durationSeconds
                d += current.distanceMeters
            }
            return if (s > 0 || d > 0) MainPoint(s, d) else null
        }
    }
}
