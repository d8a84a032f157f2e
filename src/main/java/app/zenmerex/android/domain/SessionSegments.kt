package app.zenmerex.android.domain

import java.time.Instant

/**
 * Splits a finished session into its ordered segments: workout runs and the free-rowing stretches
 * between them.
 */
object SessionSegments {
    /** A gap must be longer than this (s) to become a free-rowing stretch. */
    const val minFreeGapSeconds = 5.0
    /** A gap needs at least this many samples with a positive stroke rate to become a stretch. */
    const val minMovingSamples = 5
    /**
     * displayTitle uses the same text for empty titles.
     */
    const val freeRowingTitle = "Free rowing"

    fun build(session: Session, runs: List<PerformedRun>): List<SessionSegment> {
        val recording = session.recording
        // No runs: the whole recording as one untitled segment.
        if (runs.isEmpty()) return listOf(SessionSegment("", null, false, null, emptyList(), recording))

        // Wall time of the last sample. It is used as the end when the session has no endedAt.
        val lastSample = recording.samples.t.lastOrNull()?.let { recording.startedAt.plusSeconds(it.toLong()) }
        // If neither exists, end equals startedAt and the trailing gap is skipped.
        val end = session.endedAt ?: lastSample ?: session.startedAt
        val segs = mutableListOf<SessionSegment>()
        var prevEnd = session.startedAt
        for (run in runs.sortedBy { it.startedAt }) {
            appendFreeGap(segs, recording, prevEnd, run.startedAt)
            segs += SessionSegment(
                run.title,
                run.templateId,
                isWorkout = true,
                run.completion,
                run.roles ?: emptyList(),
                recording.slice(run.startedAt, run.endedAt),
            )
            // Runs may overlap; never move the gap start backwards.
            prevEnd = maxOf(prevEnd, run.endedAt)
        }
        // Trailing stretch after the last run.
        appendFreeGap(segs, recording, prevEnd, end)
        return segs
    }

    private fun appendFreeGap(
        segs: MutableList<SessionSegment>,
        recording: Recording,
        from: Instant,
        to: Instant,
    ) {
        // A gap of exactly 5.0 s is skipped. Overlapping runs give a negative gap, which is also
        // skipped.
        if (SessionSplits.secondsBetween(from, to) <= minFreeGapSeconds) return
        val part = recording.slice(from, to)
        // Four moving samples drop the stretch; five keep it.
        if (part.samples.strokeRate.count { it > 0 } < minMovingSamples) return
        segs += SessionSegment(freeRowingTitle, null, false, null, emptyList(), part)
    }
}
