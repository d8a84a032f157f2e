/*
 * Turns a reduced Recording into numbered Split rows. One pass over the laps gathers each work
 * lap's rest by merging non-work laps into a map keyed by lap index. A second pass emits a Split
 * for each timed work lap with its matched rest figures. The event-record overloads run
 * Recording.reduce first, and secondsBetween gives fractional elapsed seconds to the summary code.
 */
package app.zenmerex.android.domain

import java.time.Duration
import java.time.Instant

object SessionSplits {

    /**
     * Adds the nanosecond part as a fraction, so 1 s plus 500,000,000 ns gives 1.5; an end before
     * the start gives a negative value.
     */
    internal fun secondsBetween(start: Instant, end: Instant): Double {
        val d = Duration.between(start, end)
        return d.seconds + d.nano / 1_000_000_000.0
    }

    fun extract(recording: Recording): List<Split> {
        val out = mutableListOf<Split>()
        var workIndex = 0

        // Rest laps before the first work lap fold into the first work lap's
        // rest; later rest laps fold into the rest of the preceding work lap.
        val firstWorkIndex = recording.laps.firstOrNull { it.isWork }?.index
        val rest = HashMap<Int, RecordingLap>()
        var lastWorkIndex: Int? = null
        val unattributed = mutableListOf<RecordingLap>()
        // A non-work lap with the same index as the last work lap becomes that lap's rest
        // directly, replacing any entry there; other non-work laps are merged in through fold.
        for (lap in recording.laps) {
            when {
                lap.isWork -> lastWorkIndex = lap.index
                lastWorkIndex != null && lap.index == lastWorkIndex ->
                    rest[lap.index] = lap
                lastWorkIndex != null -> fold(lap, rest, lastWorkIndex)
                else -> unattributed += lap
            }
        }
        // Laps seen before any work lap are merged only after the first pass, adding onto whatever
        // rest the first work lap already holds; with no work lap they are dropped.
        if (firstWorkIndex != null) {
            for (lap in unattributed) fold(lap, rest, firstWorkIndex)
        }

        for (lap in recording.laps) {
            // Work laps with zero or negative duration get no Split, so index counts only emitted
            // splits, while rest is still looked up by lap.index. Pace example: 120 s over 500 m
            // gives 120; zero distance gives 0.
            if (!lap.isWork || lap.durationS <= 0) continue
            workIndex += 1
            out += Split(
                index = workIndex,
                distanceMeters = lap.distanceM,
                durationSeconds = lap.durationS,
                paceSecondsPer500m = if (lap.distanceM > 0) lap.durationS / lap.distanceM * 500 else 0.0,
                watts = PowerMath.avgWattsFromSplit(
                    timeSeconds = lap.durationS,
                    distanceMeters = lap.distanceM,
                ),
                strokeRate = lap.sr,
                avgHR = lap.hr,
                restSeconds = rest[lap.index]?.durationS,
                restDistanceMeters = rest[lap.index]?.distanceM ?: 0.0,
                restHR = rest[lap.index]?.hr ?: 0,
                restWatts = rest[lap.index]?.let {
                    // Rest fields default to 0 when the work lap has no rest, except
                    // restSeconds, which stays null.
                    PowerMath.avgWattsFromSplit(it.durationS, it.distanceM)
                } ?: 0,
                restStrokeRate = rest[lap.index]?.sr ?: 0,
                startedAt = recording.lapStartedAt(lap),
            )
        }

        return out
    }

    /**
     * Adds orphan's duration and distance onto the rest entry at index, first creating a
     * zero-length rest lap with orphan's t and splitAt when none exists.
     */
    private fun fold(orphan: RecordingLap, rest: MutableMap<Int, RecordingLap>, index: Int) {
        val base = rest[index] ?: RecordingLap(
            index = index,
            kind = "rest",
            t = orphan.t,
            splitAt = orphan.splitAt,
            durationS = 0.0,
            distanceM = 0.0,
        )
        rest[index] = base.copy(
            durationS = base.durationS + orphan.durationS,
            distanceM = base.distanceM + orphan.distanceM,
            // The first non-zero heart rate is kept.
            hr = if (base.hr == 0) orphan.hr else base.hr,
        )
    }

    const val strokeFreshSeconds = 5.0
    const val maxPlausibleStrokeRate = 100

    val restingWorkoutStates: Set<Int> = RecordingReducer.REST_STATES

    const val countedFromStroke = 3

    /**
     * Returns roles only when there are no more splits than roles: 3 splits with 4 roles keeps
     * them, and 5 splits gives an empty list.
     */
    fun alignedRoles(
        roles: List<SegmentRole>,
        splits: List<Split>,
    ): List<SegmentRole> = if (splits.size <= roles.size) roles else emptyList()

    fun extract(records: List<SessionEventRecord>): List<Split> =
        extract(Recording.reduce(records))

    fun avgPowerWatts(recording: Recording): Int? {
        val splits = extract(recording)
        ExportCard.avgWatts(splits)?.let { return it }
        // Timed splits without a split-based average yield no value; only
        // without timed splits does the sample stream serve as fallback.
        if (splits.any { it.durationSeconds > 0.0 }) return null
        // Integer mean of the positive samples, truncated: 150 and 151 give 150.
        val watts = recording.samples.watts.filter { it > 0 }
        return if (watts.isEmpty()) null else (watts.sum() / watts.size)
    }

    fun avgPowerWatts(records: List<SessionEventRecord>): Int? =
        avgPowerWatts(Recording.reduce(records))

    fun totalCalories(recording: Recording): Int? = recording.calories

    fun totalCalories(records: List<SessionEventRecord>): Int? =
        Recording.reduce(records).calories
}
