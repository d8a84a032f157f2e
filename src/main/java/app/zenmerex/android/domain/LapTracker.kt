package app.zenmerex.android.domain

import kotlin.math.max

/**
 * Per-interval aggregation of live samples into completed laps, plus a whole-session aggregate.
 *
 * Averages round half up.
 */
class LapTracker {
    /** Running sums and counts for a lap or a whole session. */
    data class LiveAggregate(
        var sumPower: Int = 0,
        var nPower: Int = 0,
        var sumHR: Int = 0,
        var nHR: Int = 0,
        var maxHR: Int = 0,
        var sumSR: Int = 0,
        var nSR: Int = 0,
    ) {
        /**
         * Adding half the count before dividing rounds half up: a sum of 3 over 2 samples gives (3
         * + 1) / 2 = 2. A zero count yields 0 instead of dividing by zero.
         */
        val avgPower: Int get() = if (nPower > 0) (sumPower + nPower / 2) / nPower else 0
        val avgHR: Int get() = if (nHR > 0) (sumHR + nHR / 2) / nHR else 0
        val avgStrokeRate: Int get() = if (nSR > 0) (sumSR + nSR / 2) / nSR else 0
    }

    /**
     * Every change assigns a new list, so a list read earlier is never changed later by this
     * class.
     */
    var completed: List<CompletedLap> = emptyList()
        private set
    /**
     * Laps copy this as runId. missingSplitCycles pairs a Work lap with a Rest lap only when both
     * share it.
     */
    var currentRunId: Int = 0
        private set
    /**
     * Holds (elapsed, distance) at the start of the open free segment. It is null when no free
     * segment is open.
     */
    var freeOrigin: Pair<Double, Double>? = null
        private set
    var current: LiveAggregate = LiveAggregate()
        private set
    var session: LiveAggregate = LiveAggregate()
        private set

    /** Advance the run generation; laps carry it as `runId`. */
    fun beginNewRun() {
        currentRunId += 1
    }

    /** Start a free segment at the given elapsed time and distance, in a new run. */
    fun startFreeSegment(elapsed: Double, distance: Double) {
        // A free segment always opens a new run, so its lap never pairs with a Rest lap from an
        // earlier run.
        beginNewRun()
        freeOrigin = elapsed to distance
        current = LiveAggregate()
    }

    /** Move the free-segment origin to the given position, if a free segment is open. */
    fun rebaseFreeOrigin(elapsed: Double, distance: Double) {
        // This only moves an open segment and never opens one.
        if (freeOrigin == null) return
        freeOrigin = elapsed to distance
    }

    /** Close the free segment into one Work lap if it lasted at least [FREE_LAP_FLOOR_SECONDS],
     *  and always reset the current aggregate. */
    fun finishFreeSegment(elapsed: Double, distance: Double) {
        // With no open segment this returns at once, leaving current untouched.
        val (t0, d0) = freeOrigin ?: return
        // Time or distance below the origin is clamped to zero instead of giving a negative lap.
        val s = max(0.0, elapsed - t0)
        val m = max(0.0, distance - d0)
        freeOrigin = null
        // A segment shorter than the floor, such as 4.9 s, produces no lap. Its samples are still
        // discarded by the reset below.
        if (s >= FREE_LAP_FLOOR_SECONDS) {
            completed = completed + CompletedLap(
                intervalIndex = completed.size,
                kind = IntervalKind.Work,
                target = null,
                plannedDuration = Duration.Time(s.toInt()),
                actualSeconds = s,
                actualMeters = m,
                avgHR = current.avgHR,
                maxHR = current.maxHR,
                avgPower = current.avgPower,
                avgStrokeRate = current.avgStrokeRate,
                templateName = null,
                runId = currentRunId,
            )
        }
        // The reset runs whether or not a lap was kept.
        current = LiveAggregate()
    }

    /** Accumulate one sample into the current lap and the session. Non-positive power, HR and
     *  stroke rate, and stroke rates at or above [MAX_PLAUSIBLE_STROKE_RATE], never feed the averages. */
    fun recordSample(power: Int, hr: Int?, strokeRate: Int) {
        // session keeps accumulating across laps and is cleared only by reset().
        if (power > 0) {
            current.sumPower += power; current.nPower += 1
            session.sumPower += power; session.nPower += 1
        }
        if (hr != null && hr > 0) {
            current.sumHR += hr; current.nHR += 1
            // maxHR starts at 0, so the first positive HR always sets it.
            if (hr > current.maxHR) current.maxHR = hr
            session.sumHR += hr; session.nHR += 1
            if (hr > session.maxHR) session.maxHR = hr
        }
        // This admits 1 to 99. Both 0 and 100 are excluded.
        if (strokeRate in 1 until MAX_PLAUSIBLE_STROKE_RATE) {
            current.sumSR += strokeRate; current.nSR += 1
            session.sumSR += strokeRate; session.nSR += 1
        }
    }

    /** Replace the average power of the most recent Work lap; non-positive watts are ignored. */
    fun updatePowerOnLastWorkLap(watts: Int) {
        if (watts <= 0) return
        // With no Work lap in completed, the value is dropped.
        val idx = completedLastWorkLapIndex() ?: return
        val list = completed.toMutableList()
        list[idx] = list[idx].copy(avgPower = watts)
        completed = list
    }

    /** Replace the seconds and meters of the most recent Work lap; non-positive values are ignored. */
    fun updateSpanOnLastWorkLap(seconds: Double, meters: Double) {
        if (seconds <= 0.0 || meters <= 0.0) return
        val idx = completedLastWorkLapIndex() ?: return
        val list = completed.toMutableList()
        list[idx] = list[idx].copy(actualSeconds = seconds, actualMeters = meters)
        completed = list
    }

    /** Index of the most recent Work lap, or null. */
    private fun completedLastWorkLapIndex(): Int? {
        val i = completed.indexOfLast { it.kind == IntervalKind.Work }
        return if (i < 0) null else i
    }

    /** Freeze the current lap into a completed lap, then reset the current aggregate. */
    fun finishLap(
        interval: PreparedInterval,
        actualSeconds: Double,
        actualMeters: Double,
        templateName: String?,
    ) {
        // The lap must be built before current is reset, because it reads current's averages.
        val lap = lap(interval, actualSeconds, actualMeters, templateName, skipped = false)
        completed = completed + lap
        current = LiveAggregate()
    }

    /** Freeze the partial current lap as skipped, then reset the current aggregate. */
    fun skipCurrentLap(
        interval: PreparedInterval,
        actualSeconds: Double,
        actualMeters: Double,
        templateName: String?,
    ) {
        val lap = lap(interval, actualSeconds, actualMeters, templateName, skipped = true)
        completed = completed + lap
        current = LiveAggregate()
    }

    /** Record an interval that never started as a skipped zero lap in the current run. */
    fun appendSkippedInterval(interval: PreparedInterval, templateName: String?) {
        // Unlike a free lap, the index comes from the interval, not from completed.size.
        completed = completed + CompletedLap(
            intervalIndex = interval.index, kind = interval.kind, target = interval.target,
            plannedDuration = interval.duration, actualSeconds = 0.0, actualMeters = 0.0,
            avgHR = 0, maxHR = 0, avgPower = 0, avgStrokeRate = 0,
            templateName = templateName, skipped = true, runId = currentRunId,
        )
    }

    /**
     * This reads current, so callers must use it before replacing current.
     */
    private fun lap(
        interval: PreparedInterval,
        actualSeconds: Double,
        actualMeters: Double,
        templateName: String?,
        skipped: Boolean,
    ) = CompletedLap(
        intervalIndex = interval.index,
        kind = interval.kind,
        target = interval.target,
        plannedDuration = interval.duration,
        // Negative actuals are clamped to zero.
        actualSeconds = max(0.0, actualSeconds),
        actualMeters = max(0.0, actualMeters),
        avgHR = current.avgHR,
        maxHR = current.maxHR,
        avgPower = current.avgPower,
        avgStrokeRate = current.avgStrokeRate,
        templateName = templateName,
        skipped = skipped,
        runId = currentRunId,
    )

    /** Reset for a new workout. */
    fun reset() {
        completed = emptyList()
        // The run count restarts at 0, and the next beginNewRun makes it 1.
        currentRunId = 0
        current = LiveAggregate()
        session = LiveAggregate()
        freeOrigin = null
    }

    /** A Work lap, the Rest lap directly following it in the same run (if any), and its number. */
    data class SplitCycle(val work: CompletedLap, val rest: CompletedLap?, val number: Int)

    companion object {
        const val FREE_LAP_FLOOR_SECONDS = 5.0

        /** Stroke rates at or above this are treated as implausible and left out of the averages. */
        const val MAX_PLAUSIBLE_STROKE_RATE = 100

        /** The tail `(seconds, meters)` left after the covered part of a lap, or null when it is
         *  shorter than [FREE_LAP_FLOOR_SECONDS] or 10 m (or not comparable, e.g. NaN). */
        fun freeTailSplit(
            lapSeconds: Double, lapMeters: Double, coveredSeconds: Double, coveredMeters: Double,
        ): Pair<Double, Double>? {
            // Any NaN input fails both comparisons and gives null. For a lap of 125 s and 500 m
            // with 120 s and 480 m covered, the tail is (5.0, 20.0) and is kept.
            val tailTime = lapSeconds - coveredSeconds
            val tailDist = lapMeters - coveredMeters
            return if (tailTime >= FREE_LAP_FLOOR_SECONDS && tailDist >= 10.0) tailTime to tailDist else null
        }

        /** Pair each Work lap with a directly following Rest lap of the same run, skip the first
         *  `coveredWorkLaps` Work laps, and number the remaining cycles from `firstNumber`. */
        fun missingSplitCycles(
            laps: List<CompletedLap>, coveredWorkLaps: Int, firstNumber: Int,
        ): List<SplitCycle> {
            val cycles = mutableListOf<SplitCycle>()
            var workIndex = 0
            // This starts one below, so the first emitted cycle gets firstNumber.
            var nextNumber = firstNumber - 1
            var i = 0
            while (i < laps.size) {
                val lap = laps[i]
                if (lap.kind != IntervalKind.Work) { i++; continue }
                // A paired Rest lap is consumed by the extra i++ and never re-examined. A Rest lap
                // from another run stays unpaired and is later skipped as non-Work.
                val rest = (laps.getOrNull(i + 1)
                    ?.takeIf { it.kind == IntervalKind.Rest && it.runId == lap.runId })?.also { i++ }
                // Covered Work laps still advance workIndex but are not emitted. With
                // coveredWorkLaps = 2 and firstNumber = 3, the third Work lap becomes cycle 3.
                if (workIndex++ >= coveredWorkLaps) {
                    nextNumber++
                    cycles += SplitCycle(work = lap, rest = rest, number = nextNumber)
                }
                i++
            }
            return cycles
        }
    }
}
