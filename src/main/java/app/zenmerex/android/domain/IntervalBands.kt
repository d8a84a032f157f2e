package app.zenmerex.android.domain

import java.time.Instant

/**
 * Maps a finished session's recorded segments onto interval *bands*.
 *
 * A band covers an elapsed range of the session, measured in seconds from the
 * session start, derived from the sample span of its backing segment. Pure
 * value math.
 */
object IntervalBands {

    /** One band span. */
    data class Band(
        val start: Double,
        val end: Double,
        val segmentTitle: String,
        val intensity: IntensityBand = IntensityBand.Unplaceable,
    ) {
        /** Originating segment and split, when the band came from [work]. */
        var segmentIndex: Int? = null
        /**
         * Declared in the body, these two are left out of equals, hashCode and copy, so two bands
         * with the same span, title and intensity compare equal whatever split they came from.
         */
        var splitIndex: Int? = null
    }

    /**
     * One band per split of each segment's recording, laid back to back from
     * the segment's start and clipped to its end. Where a split carries a rest
     * duration, the cursor is advanced by the rest too so later bands stay
     * aligned.
     */
    fun work(
        segments: List<SessionSegment>,
        sessionStart: Instant,
        pb5kSeconds: Int? = null,
    ): List<Band> {
        val bands = mutableListOf<Band>()
        for ((segIndex, segment) in segments.withIndex()) {
            val span = segment.sampleSpan ?: continue
            val segEnd = SessionSplits.secondsBetween(sessionStart, span.second)
            var cursor = SessionSplits.secondsBetween(sessionStart, span.first)
            // An empty or reversed sample span has no room for any split, so the segment yields no
            // bands.
            if (segEnd <= cursor) continue
            SessionSplits.extract(segment.recording).forEachIndexed { splitIndex, split ->
                if (cursor >= segEnd) return@forEachIndexed
                // Clipped to the segment: cursor 50, a 30 s split and segEnd 70 give a band from
                // 50 to 70.
                val end = minOf(cursor + split.durationSeconds, segEnd)
                // A zero-length split adds no band, but its rest still moves the cursor.
                if (end > cursor) {
                    val intensity = ExportCard.band(
                        ExportCard.Row(
                            durationSeconds = split.durationSeconds,
                            distanceMeters = split.distanceMeters,
                            watts = split.watts,
                            strokeRate = split.strokeRate,
                            avgHR = split.avgHR,
                            restSeconds = split.restSeconds,
                        ),
                        pb5kSeconds,
                    )
                    bands.add(
                        Band(cursor, end, segment.title, intensity).also {
                            it.segmentIndex = segIndex
                            // Counts every split, including ones that added no band, so band()
                            // lookups use the recording's own numbering.
                            it.splitIndex = splitIndex
                        },
                    )
                }
                // The rest is clipped too: end 40, rest 60 and segEnd 90 put the cursor at 90, so
                // no later split in this segment gets a band.
                cursor = minOf(end + (split.restSeconds ?: 0.0), segEnd)
            }
        }
        return bands
    }

    /** The band for a specific split, or null when there is none. */
    fun band(bands: List<Band>, segment: Int, split: Int): Band? =
        bands.firstOrNull { it.segmentIndex == segment && it.splitIndex == split }

    /** One band per segment, spanning its whole sample range. */
    fun segments(segments: List<SessionSegment>, sessionStart: Instant): List<Band> =
        // A reversed or empty span has no measurable extent, so it must not
        // become a zero-width band.
        segments.mapNotNull { segment ->
            val sampleSpan = segment.sampleSpan ?: return@mapNotNull null
            val (start, end) = sampleSpan
            val startSecond = SessionSplits.secondsBetween(sessionStart, start)
            val endSecond = SessionSplits.secondsBetween(sessionStart, end)
            if (endSecond <= startSecond) return@mapNotNull null
            Band(
                start = startSecond,
                end = endSecond,
                segmentTitle = segment.title,
            )
        }
}
