package app.zenmerex.android.domain

import java.time.Duration
import java.time.Instant
import java.util.UUID

import kotlinx.serialization.Serializable

/**
 * One workout block as it was actually performed during a recorded session. Pure and unit-testable.
 *
 * [effortRatio], [roles], [smartAvgWatt], [workSeconds], and [workMeters] are optional; the scores
 * are filled in from the recorded laps by [scored] when missing.
 */
@Serializable
data class PerformedRun(
    @Serializable(UUIDSerializer::class) val templateId: UUID,
    val title: String,
    @Serializable(InstantSerializer::class) val startedAt: Instant,
    @Serializable(InstantSerializer::class) val endedAt: Instant,
    val completion: Double,
    val effortRatio: Double? = null,
    /** Per-lap roles. */
    val roles: List<SegmentRole>? = null,
    /** **Derived.** PowerMath Smart-Avg over this run's Main laps; null while not yet scored. */
    val smartAvgWatt: Int? = null,
    /** **Derived.** Work time: sum of recorded lap durations; run span when no lap data. */
    val workSeconds: Double? = null,
    /** **Derived.** Work distance: sum of recorded lap distances. */
    val workMeters: Double? = null
) {
    /** True when any derived field still needs computing (read-side of [scored]). */
    val needsScoring: Boolean
        get() = smartAvgWatt == null || workSeconds == null || workMeters == null

    companion object {
        /**
         * Work totals for one run: sums over recorded laps. The run span (never negative) is the
         * fallback when the laps carry no duration.
         */
        fun workTotals(laps: List<Split>, runSeconds: Double): Pair<Double, Double> =
            laps.sumOf { it.durationSeconds }.takeIf { it > 0.0 }.let { sec ->
                (sec ?: runSeconds.coerceAtLeast(0.0)) to laps.sumOf { it.distanceMeters }
            }

        /**
         * Smart-Avg for one run from its aligned [laps]+[roles]: PowerMath over the **Main** laps
         * only. Laps without a role count as Main. Pure.
         */
        fun score(laps: List<Split>, roles: List<SegmentRole>): Int? =
            PowerMath.smartAvgWatt(
                laps.mapIndexedNotNull { i, lap ->
                    if ((roles.getOrNull(i) ?: SegmentRole.Main) == SegmentRole.Main)
                        // Index i pairs each lap with its role. When roles is shorter than laps,
                        // the extra laps count as Main.
                        PowerMath.Lap(lap.watts, lap.durationSeconds) else null
                }
            )

        /**
         * The read-side scorer: `runs` with missing scores filled from the recorded laps. A run
         * matches a workout segment with the same [PerformedRun.templateId] and title; runs
         * without a match are returned unchanged.
         */
        fun scored(runs: List<PerformedRun>, session: Session): List<PerformedRun> {
            // Returns the same list without building segments when nothing needs scoring.
            if (runs.isEmpty() || runs.none { it.needsScoring }) return runs
            val segments = SessionSegments.build(session, runs)
            return runs.map { run ->
                if (!run.needsScoring) return@map run
                // The first workout segment matching both templateId and title wins. A run with no
                // match is returned as is and still needs scoring.
                val segment = segments.firstOrNull { seg ->
                    seg.isWorkout && seg.templateId == run.templateId && seg.title == run.title
                } ?: return@map run
                val laps = SessionSplits.extract(segment.recording)
                // Run span in seconds at millisecond precision, so 90,500 ms gives 90.5. It is
                // used only when the lap durations sum to zero or less.
                val (workSeconds, workMeters) = workTotals(laps, Duration.between(run.startedAt, run.endedAt).toMillis() / 1000.0)
                // Only null fields are filled. Values already stored are kept, so a partly scored
                // run keeps its existing scores.
                run.copy(
                    smartAvgWatt = run.smartAvgWatt ?: score(laps, SessionSplits.alignedRoles(segment.roles, laps)),
                    workSeconds = run.workSeconds ?: workSeconds,
                    workMeters = run.workMeters ?: workMeters
                )
            }
        }
    }
}
