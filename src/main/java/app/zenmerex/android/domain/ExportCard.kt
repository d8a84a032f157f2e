package app.zenmerex.android.domain

import java.time.Instant
import kotlin.math.floor

/**
 * Pure builders for the share card: the logbook columns + per-row cells in a
 * fixed order (time · watts · pace · s/m · hr · rest), the totals row, the
 * summary sub-line, and the banded bar's segment list.
 */
object ExportCard {

    /** The em dash an absent measure shows as. */
    const val absent = "—"

    /** Column keys in display order. */
    val columns: List<String> = listOf("time", "watts", "pace", "spm", "hr", "rest")

    /** One logbook row as a finished interval presents. A null `restSeconds`
     * means the row had no rest. */
    data class Row(
        val durationSeconds: Double,
        val distanceMeters: Double,
        val watts: Int = 0,
        val strokeRate: Int = 0,
        val avgHR: Int = 0,
        val restSeconds: Double? = null,
    )

    /** Pre-formatted totals-row cells for the grid. */
    data class Totals(val pace: String, val spm: String, val work: String, val rest: String)

    /**
     * The measured 500 m pace of a segment in seconds — the one definition the
     * bar band and the pace cell share.
     */
    fun measuredPace(durationSeconds: Double, distanceMeters: Double): Double? =
        if (distanceMeters > 0.0 && durationSeconds > 0.0) durationSeconds / distanceMeters * 500 else null

    /** The PACE cell → "1:42.0" or "—". */
    fun paceCell(seconds: Double?): String =
        if (seconds != null && seconds > 0.0) "${PaceMath.formatTenths(seconds)}" else absent

    /** The REST cell → formatted duration, or "—". */
    fun restCell(seconds: Double?): String =
        if (seconds != null && seconds > 0.0) LiveFormat.hms(seconds) else absent

    /** One row's cells in column order. */
    fun rowCells(row: Row): Map<String, String> = mapOf(
        "time" to (if (row.durationSeconds > 0.0) LiveFormat.hms(row.durationSeconds) else absent),
        "watts" to intCell(row.watts),
        "pace" to paceCell(measuredPace(row.durationSeconds, row.distanceMeters)),
        "spm" to intCell(row.strokeRate),
        "hr" to intCell(row.avgHR),
        "rest" to restCell(row.restSeconds),
    )

    /** Athlete-style cell: the integer, or an em dash for a never-measured 0. */
    private fun intCell(value: Int): String = if (value > 0) value.toString() else absent

    /**
     * The duration-weighted session average watts over the intervals with a
     * positive duration, rounded half up (`floor(x + 0.5)`). Null when there is
     * no timed interval or the result is not positive.
     */
    fun avgWatts(splits: List<Split>): Int? {
        val timed = splits.filter { it.durationSeconds > 0.0 }
        val seconds = timed.sumOf { it.durationSeconds }
        if (seconds <= 0.0) return null
        // Watts are weighted by seconds, so 60 s at 300 W plus 180 s at 200 W gives 54000 / 240 =
        // 225.
        val weighted = timed.sumOf { it.watts * it.durationSeconds }
        // Half up: 212.5 becomes 213, 212.49 becomes 212.
        val rounded = floor(weighted / seconds + 0.5).toInt()
        return if (rounded > 0) rounded else null
    }

    /**
     * The summary sub-line: "time · distance" (distance omitted when not positive).
     */
    fun subline(elapsedSeconds: Double, distanceMeters: Double): String {
        val parts = mutableListOf(LiveFormat.hms(elapsedSeconds))
        // Distance is rounded before the check, so under half a meter is omitted.
        val dist = Rounding.halfAwayFromZeroToInt(distanceMeters)
        if (dist > 0) parts.add(DistanceDisplay.string(dist))
        return parts.joinToString(" · ")
    }

    /**
     * The totals row: blended work pace, mean s/m (over intervals that have
     * one), summed work time and rest.
     */
    fun totals(rows: List<Row>): Totals {
        val work = rows.sumOf { it.durationSeconds }
        val dist = rows.sumOf { it.distanceMeters }
        val rest = rows.sumOf { it.restSeconds ?: 0.0 }
        // Pace comes from summed work time and distance, not from a mean of row paces; rest never
        // enters it.
        val blended = measuredPace(work, dist)
        // Zero rates are left out; the mean uses integer division, so 24 and 25 give 24.
        val rates = rows.map { it.strokeRate }.filter { it > 0 }
        return Totals(
            pace = paceCell(blended),
            spm = if (rates.isEmpty()) absent else (rates.sum() / rates.size).toString(),
            work = LiveFormat.hms(work),
            rest = LiveFormat.hms(rest),
        )
    }

    /**
     * The card's elapsed time: the persisted elapsed when positive, else the
     * span between start and end, else 0.
     */
    fun elapsedSeconds(persistedElapsed: Double?, startedAt: Instant, endedAt: Instant?): Double = when {
        // A persisted zero or negative value falls through to the start–end span.
        persistedElapsed != null && persistedElapsed > 0.0 -> persistedElapsed
        endedAt != null -> java.time.Duration.between(startedAt, endedAt).toMillis() / 1000.0
        else -> 0.0
    }

    /**
     * The band for one row's work segment against the athlete's 5K, from the
     * measured pace (`sec/500m` deltas). A row with no measurable distance and
     * duration — or no 5K to compare against — is [IntensityBand.Unplaceable].
     */
    fun band(row: Row, pb5kSeconds: Int?): IntensityBand {
        if (pb5kSeconds == null || pb5kSeconds <= 0) return IntensityBand.Unplaceable
        val measured = measuredPace(row.durationSeconds, row.distanceMeters)
            ?: return IntensityBand.Unplaceable
        // A 5K's 500 m pace is its time over ten: a 1200 s 5K paces 120.0 s/500m, so a row at
        // 118.0 passes a delta of -2.0.
        return IntensityBand.band(measured - pb5kSeconds / 10.0)
    }

    /**
     * The proportional segment list for [IntervalBar]: per row a work segment
     * (duration-weighted, banded) and a hatched rest segment when the row rested.
     */
    fun barSegments(rows: List<Row>, pb5kSeconds: Int?): List<IntervalBar.Segment> =
        rows.flatMap { row ->
            buildList {
                // The work segment is always added, even when unplaceable, and is sized by the
                // row's duration.
                add(IntervalBar.Segment(band(row, pb5kSeconds), row.durationSeconds))
                val rest = row.restSeconds
                if (rest != null && rest > 0.0) add(IntervalBar.Segment(IntensityBand.Hatched, rest))
            }
        }
}
