package app.zenmerex.android.domain

import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A recorded session: metadata plus the reduced [samples] and [laps]. Built from an event log by
 * [RecordingReducer] (see [reduce]).
 *
 * Each [samples] array is index-aligned with the time axis, one entry per sample.
 */
@Serializable
data class Recording(
    val version: Int = CURRENT_VERSION,
    @SerialName("started_at")
    @Serializable(with = RecordingInstantSerializer::class)
    val startedAt: Instant,

    @SerialName("machine_type")
    val machineType: Int? = null,
    @SerialName("workout_type")
    val workoutType: Int? = null,

    @SerialName("stroke_count")
    val strokeCount: Int = 0,
    @SerialName("drag_factor")
    val dragFactor: Int = 0,
    val calories: Int? = null,
    @SerialName("end_of_workout")
    val endOfWorkout: Map<String, Double>? = null,

    val samples: RecordingSamples = RecordingSamples(),
    val laps: List<RecordingLap> = emptyList(),
) {
    /** True when there is any sample to chart or aggregate. */
    val hasSamples: Boolean get() = samples.t.isNotEmpty()

    /** The absolute wall-clock time of the i-th sample — `startedAt` plus its elapsed offset in seconds. */
    fun timestampOfSample(i: Int): Instant = startedAt.plusSeconds(samples.t[i].toLong())

    /** The absolute wall-clock start time of [lap]: `startedAt` plus its [RecordingLap.t] offset. */
    fun lapStartedAt(lap: RecordingLap): Instant = startedAt.plusNanos((lap.t * 1_000_000_000L).toLong())

    /**
     * The absolute wall-clock split time of [lap]: `startedAt` plus its [RecordingLap.splitAt] offset, distinct from
     * [lapStartedAt].
     */
    fun lapSplitAt(lap: RecordingLap): Instant = startedAt.plusNanos((lap.splitAt * 1_000_000_000L).toLong())

    /**
     * The sub-[Recording] between two absolute wall-clock times: the samples and laps whose offsets fall after
     * [from] and up to and including [to]. The rest of the metadata is kept.
     */
    fun slice(from: Instant, to: Instant): Recording {
        val lo = SessionSplits.secondsBetween(startedAt, from)
        val hi = SessionSplits.secondsBetween(startedAt, to)
        // The lower bound is exclusive and the upper inclusive, so adjacent slices sharing a
        // boundary never both hold the same sample. With lo = 10 and hi = 20, a sample at t = 10
        // is dropped and one at t = 20 is kept.
        val indices = samples.t.indices.filter { samples.t[it] > lo && samples.t[it] <= hi }
        // Laps are kept by their splitAt offset, not their start t, with the same
        // exclusive/inclusive bounds as the samples.
        return copy(
            samples = samples.rowsAt(indices),
            laps = laps.filter { it.splitAt > lo && it.splitAt <= hi },
        )
    }

    /** Total metres — the last distance reading, else the sum of the laps' distances. */
    val totalMeters: Double
        get() {
            val last = samples.distance.lastOrNull()
            // A last reading of zero or less counts as no reading, so the lap sum is used instead;
            // with no laps either the total is 0.0.
            if (last != null && last > 0) return last
            return laps.sumOf { it.distanceM }
        }

    /** Average + peak heart rate over the positive readings in the sample stream. */
    val heartRateStats: Session.HeartRateStats
        get() {
            var sum = 0
            var count = 0
            var max = 0
            // Zero readings are skipped so they don't drag the average down. The average uses
            // integer division, so 140 and 141 give 140.
            for (hr in samples.hr) if (hr > 0) { sum += hr; count++; max = maxOf(max, hr) }
            return Session.HeartRateStats(
                average = if (count > 0) sum / count else null,
                maximum = if (max > 0) max else null,
            )
        }

    /**
     * A copy with every heart-rate reading zeroed: the sample stream's [RecordingSamples.hr], each lap's heart-rate
     * fields, and the workout summary's heart-rate entries. Otherwise identical.
     */
    fun strippedOfHeartRate(): Recording = copy(
        endOfWorkout = endOfWorkout?.mapValues { (k, v) ->
            if (k.lowercase().contains("heartrate")) 0.0 else v
        },
        samples = samples.copy(hr = List(samples.hr.size) { 0 }),
        laps = laps.map { it.copy(hr = 0, hrMax = null, hrMin = null, hrEnd = null) },
    )

    companion object {
        const val CURRENT_VERSION = 2

        /**
         * Reduce an ordered [events] log into a [Recording] with a [RecordingReducer] seeded at [startedAt]
         * (defaulting to the first event's timestamp, else now).
         */
        fun reduce(events: List<SessionEventRecord>, startedAt: Instant? = null): Recording {
            val reducer = RecordingReducer(startedAt ?: events.firstOrNull()?.timestamp ?: Instant.now())
            // Events are ingested in list order and never sorted here, so callers must pass them
            // already ordered.
            events.forEach(reducer::ingest)
            return reducer.finish()
        }
    }
}
