package app.zenmerex.android.domain

/**
 * Everything one session segment REPRESENTS, derived in one place (SessionSplits is the single derivation point for
 * splits/roles). `seconds` is the sample span when there is one, else row durations + recorded rests. Pace covers all
 * splits; watt/HR/SPM average all splits weighted by duration. Smart watt is computed from the main splits (workouts only).
 */
data class SegmentFacts(
    val splits: List<Split>,
    val roles: List<SegmentRole>,
    val seconds: Double,
    val metres: Double,
    val pace: Double?,
    val watts: Int?,
    val hr: Int?,
    val spm: Int?,
    val smart: Int?,
) {
    companion object {
        fun of(seg: SessionSegment): SegmentFacts {
            val segSplits = SessionSplits.extract(seg.recording)
            val roles = SessionSplits.alignedRoles(seg.roles, segSplits)
            // The sample span is preferred; otherwise split durations plus recorded rests are
            // summed.
            val seconds = seg.sampleSpan
                ?.let { (a, b) -> SessionSplits.secondsBetween(a, b) }
                ?: segSplits.sumOf { it.durationSeconds + (it.restSeconds ?: 0.0) }
            // Metres include distance covered during rests.
            val metres = segSplits.sumOf { it.distanceMeters + it.restDistanceMeters }
            // Splits without a role default to Main, so a short roles list leaves the extra splits
            // counted as work.
            val work = segSplits.withIndex().filter { roles.getOrElse(it.index) { SegmentRole.Main } == SegmentRole.Main }.map { it.value }
            // Pace uses the work time and distance of every split, excluding rests, not only the
            // Main ones.
            val workSeconds = segSplits.sumOf { it.durationSeconds }
            val workMetres = segSplits.sumOf { it.distanceMeters }
            // Duration-weighted average over splits with a positive value and positive duration.
            fun avg(value: (Split) -> Int): Int? {
                var sum = 0.0
                var weight = 0.0
                for (s in segSplits) {
                    val v = value(s)
                    // Zero values are skipped so a missing reading does not pull the average down:
                    // 200 W for 60 s and 100 W for 30 s gives 18000 / 90 = 167 W, rounded.
                    if (v > 0 && s.durationSeconds > 0) {
                        sum += v * s.durationSeconds
                        weight += s.durationSeconds
                    }
                }
                // Null when no split has both a positive value and a positive duration.
                return if (weight > 0) Rounding.halfAwayFromZeroToInt(sum / weight) else null
            }
            return SegmentFacts(
                splits = segSplits,
                roles = roles,
                seconds = seconds,
                metres = metres,
                pace = ExportCard.measuredPace(workSeconds, workMetres),
                watts = avg { it.watts },
                hr = avg { it.avgHR },
                spm = avg { it.strokeRate },
                smart = if (seg.isWorkout)
                    PowerMath.smartAvgWatt(work.map { PowerMath.Lap(it.watts, it.durationSeconds) })
                else
                    null,
            )
        }
    }
}
