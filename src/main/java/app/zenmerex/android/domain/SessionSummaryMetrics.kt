/*
 * Builds labelled summary cells for a session, taking work-only pace and stroke rate from the
 * given splits and the remaining figures from SessionSummary.
 */
package app.zenmerex.android.domain

import java.time.Instant

object SessionSummaryMetrics {

    data class Cell(val label: String, val value: String)

    /**
     * Cells keep a fixed order, and a metric with no value, or a pace of 0, is left out rather
     * than shown empty.
     */
    fun detail(session: Session, splits: List<Split>, now: Instant = Instant.now()): List<Cell> {
        val pace = avgPaceWorkOnly(session, splits, now)
        return buildList {
            add(Cell("TIME", SessionSummary.duration(session, now)))
            if (pace > 0) add(Cell("AVG /500M", PaceMath.formatTenths(pace)))
            SessionSummary.avgPower(session)?.let { add(Cell("AVG W", it.toString())) }
            SessionSummary.avgHR(session)?.let { add(Cell("AVG HR", it.toString())) }
            avgSpm(splits)?.let { add(Cell("SPM", it.toString())) }
            session.totalCalories?.let { add(Cell("CAL", it.toString())) }
            SessionSummary.maxHR(session)?.let { add(Cell("MAX HR", it.toString())) }
        }
    }

    /**
     * Falls back to whole-session pace, rests included, when the splits cover no distance.
     */
    fun avgPaceWorkOnly(session: Session, splits: List<Split>, now: Instant = Instant.now()): Double {
        val m = splits.sumOf { it.distanceMeters }
        val s = splits.sumOf { it.durationSeconds }
        return if (m > 0) s / m * 500 else SessionSummary.avgPaceSecondsPer500m(session, now)
    }

    /**
     * Averages only positive stroke rates, so 24, 0 and 25 average 24.5 before rounding; with no
     * positive rate the result is null.
     */
    fun avgSpm(splits: List<Split>): Int? {
        val rates = splits.map { it.strokeRate }.filter { it > 0 }
        if (rates.isEmpty()) return null
        return Rounding.halfAwayFromZeroToInt(rates.sum().toDouble() / rates.size)
    }
}
