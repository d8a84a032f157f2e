package app.zenmerex.android.domain

import java.time.Instant
import kotlin.math.floor
import kotlin.math.pow
import kotlinx.serialization.Serializable

/**
 * Reduces one session's decoded telegrams into recording rows (one per
 * second), laps and header scalars. Events are fed one at a time via
 * [ingest]; [pendingEmissions] flushes the open row and [finish]
 * assembles the [Recording].
 */
class RecordingReducer(val startedAt: Instant) {

    /** A reducer artifact handed to whichever sink owns the recording. */
    sealed interface Emission {
        /** The session scalars changed. */
        data class ScalarsNow(val scalars: RecordingReducer.Scalars) : Emission

        /** One just-closed grid row. */
        data class RowDone(val row: RecordingReducer.Row) : Emission

        /** A work or rest lap is complete (or was updated). */
        data class LapDone(val lap: RecordingLap) : Emission
    }

    /** The scalar surfaces of the recording header. */
    @Serializable
    data class Scalars(
        val machineType: Int? = null,
        val workoutType: Int? = null,
        val dragFactor: Int = 0,
        val calories: Int? = null,
        val endOfWorkout: Map<String, Double>? = null,
    )

    /** One grid row as accumulated (rounded when the samples are built).
     *  [fresh] marks rows whose [strokeWatts] came from a recent stroke
     *  frame outside rest; the others get their power from the speed
     *  over the neighbouring rows. */
    @Serializable
    data class Row(
        val t: Int,
        val ergElapsed: Double,
        val distance: Double,
        val speed: Double,
        val pace: Double,
        val hr: Int,
        val workoutState: Int,
        val cycle: Int,
        val strokeRate: Int,
        val strokeWatts: Int,
        val fresh: Boolean,
    )

    private val _rows = ArrayList<Row>()
    private val _laps = ArrayList<RecordingLap>()

    /** The current session scalars. */
    var scalars = Scalars()
        private set

    private val cycleTicks = ArrayList<Tick>()
    private var cumDistance = 0.0
    private var prevRawDistance: Double? = null

    private var lastStatus: SessionEvent.AdditionalStatus1? = null
    private var lastHR = 0
    private var lastStroke: SessionEvent.AdditionalStrokeData? = null
    private var lastStrokeElapsed: Double? = null
    private var lastSeenElapsed = 0.0

    private var splitsSeen = 0
    private val workoutTypeCounts = HashMap<Int, Int>()
    private var lastWorkoutType: Int? = null
    private val calorieReadings = ArrayList<Int>()
    private var open: Row? = null

    /** The rows appended so far, in grid order. */
    val rows: List<Row> get() = _rows

    /** The laps emitted so far (work before its trailing rest). */
    val laps: List<RecordingLap> get() = _laps

    /**
     * Drops the retained heart rate (both the last heart-rate sample and
     * the one the latest status frame carried) so following rows don't
     * carry it over.
     */
    fun forgetHeartRate() {
        lastHR = 0
        // Only the status frame's heart rate is cleared; its other fields stay.
        lastStatus = lastStatus?.copy(heartRate = null)
    }

    /** Feeds one decoded telegram; returns the emissions it produced
     *  (possibly empty). */
    fun ingest(record: SessionEventRecord): List<Emission> {
        val out = mutableListOf<Emission>()
        val event = record.event
        when (event) {
            is SessionEvent.AdditionalStatus1 -> {
                lastStatus = event
                // Only the first machine type other than 255 is kept.
                if (scalars.machineType == null &&
                    event.machineType != 255
                ) scalars = scalars.copy(machineType = event.machineType)
            }

            is SessionEvent.AdditionalStrokeData -> {
                // A stroke without its own elapsed time takes the last seen one.
                lastStroke = event
                lastStrokeElapsed = when {
                    event.elapsedSeconds > 0 -> event.elapsedSeconds
                    else -> lastSeenElapsed
                }
            }

            is SessionEvent.HeartRateSample -> lastHR = event.bpm

            is SessionEvent.StrokeData -> {
                // Not used by the recording.
            }

            is SessionEvent.SplitInterval -> {
                val splitAt = SessionSplits.secondsBetween(startedAt, record.timestamp)
                splitsSeen += 1
                for (lap in makeLaps(splitsSeen, splitAt, event)) {
                    _laps.add(lap)
                    out.add(Emission.LapDone(lap))
                }
                // This runs after the laps are built, so each split's windows see only the ticks
                // since the previous split.
                cycleTicks.clear()  // start accumulating the next interval
                out.add(Emission.ScalarsNow(scalars))
            }

            is SessionEvent.AdditionalSplitInterval -> {
                val cal = event.totalCalories
                calorieReadings.add(cal)
                // The calories scalar is the sum of every reading received so far.
                scalars = scalars.copy(calories = calorieReadings.sum())
                // The calories go to the latest work lap of the current split. A rest-only split
                // has no work lap and nothing is updated.
                val targetIx = _laps.indexOfLast { it.index == splitsSeen && it.isWork }
                if (targetIx >= 0) {
                    _laps[targetIx] = _laps[targetIx].copy(calories = cal)
                    out.add(Emission.LapDone(_laps[targetIx]))
                }
            }

            is SessionEvent.EndOfWorkout -> {
                // A later end-of-workout frame replaces the earlier summary.
                scalars = scalars.copy(endOfWorkout = fieldsOf(event))
                out.add(Emission.ScalarsNow(scalars))
            }

            is SessionEvent.GeneralStatus -> {
                // This keeps every reading, including 0 and 1, and it is what the laps carry. The
                // header scalar counts only the other codes.
                lastWorkoutType = event.workoutType.toInt()
                if (event.workoutType.toInt() != 0 &&
                    event.workoutType.toInt() != 1)
                {
                    // The workout type can change during a session: count
                    // every reading other than 0 and 1 and keep the most
                    // frequent one (ties go to the lower code).
                    workoutTypeCounts[event.workoutType.toInt()] =
                        (workoutTypeCounts[event.workoutType.toInt()] ?: 0) + 1
                    val winner = workoutTypeCounts.entries.maxWithOrNull(
                        compareBy<Map.Entry<Int, Int>> { it.value }.thenByDescending { it.key },
                    )?.key
                    scalars = scalars.copy(workoutType = winner)
                }
                // A zero drag factor leaves the last positive one in place.
                if (event.dragFactor > 0)
                    scalars = scalars.copy(dragFactor = event.dragFactor.toInt())

                val state = event.workoutState.toInt()
                // The running distance adds each increase of the raw counter, and after a drop it
                // adds the new reading whole. For example, 480 then 20 adds 20, and 480 then 500
                // also adds 20.
                val d = event.distanceMeters
                // A drop in the raw distance means the machine restarted its counter.
                if (prevRawDistance != null && d < prevRawDistance!!) cumDistance += d
                else cumDistance += d - (prevRawDistance ?: 0.0)
                prevRawDistance = d
                // Only the armed state is non-recording. Armed frames still produce rows but add
                // no ticks to the lap windows.
                val recording = state != ARMED_STATE
                val resting = state in REST_STATES
                val rowing = event.rowingState != 0
                val elapsed = event.elapsedSeconds
                // Armed frames leave this unchanged, so strokes with no elapsed time of their own
                // take the last recording time.
                if (recording) lastSeenElapsed = elapsed
                // A stroke counts as fresh when its elapsed time is 0 to 5 s before this status
                // frame's. A stroke stamped later than the status does not count.
                val strokeFresh = lastStrokeElapsed?.let { strokeElapsed ->
                    val delta = elapsed - strokeElapsed
                    delta >= 0 && delta <= STROKE_FRESH_SECONDS
                } ?: false
                // Stroke power is used only from a recent stroke frame outside rest.
                val fresh = strokeFresh && !resting
                // The stroke rate is honored only while rowing with a recent
                // stroke stream of at least 3 strokes, and below 100 spm.
                val strokeStream = lastStroke?.strokeCount ?: 0
                val strokeRateLive = strokeFresh && rowing && strokeStream >= 3
                val speed = lastStatus?.speedMetersPerSecond ?: 0.0
                // A separate heart-rate sample takes precedence over the status frame's value; 0
                // means neither has one.
                val capturedHR = if (lastHR > 0) lastHR else (lastStatus?.heartRate ?: 0)
                val paceVal = lastStatus?.currentPaceSecondsPer500m ?: 0.0
                val rawStrokeRate = lastStatus?.strokeRate ?: 0
                val strokeRateVal =
                    if (strokeRateLive && rawStrokeRate < 100) rawStrokeRate else 0
                val watts = lastStroke?.strokePowerWatts ?: 0

                if (recording) {
                    val tickPower = when {
                        fresh -> watts
                        else -> cubeWatts(speed)
                    }
                    cycleTicks.add(Tick(
                        elapsed = elapsed, hr = capturedHR, pace = paceVal.toInt(),
                        sr = strokeRateVal, power = tickPower,
                        peak = if (fresh) watts else 0,
                    ))
                }

                // Whole seconds since the start, floored: 12.7 s gives row 12.
                val t = floor(
                    SessionSplits.secondsBetween(startedAt, record.timestamp),
                ).toInt()
                val row = Row(
                    t = t, ergElapsed = elapsed, distance = cumDistance, speed = speed,
                    pace = paceVal, hr = capturedHR, workoutState = state, cycle = splitsSeen,
                    strokeRate = strokeRateVal,
                    strokeWatts = watts,
                    fresh = fresh,
                )
                // A row closes only when a frame lands in a new whole second. Later frames in the
                // same second replace the open row, so the last one wins.
                open?.let { prev ->
                    if (prev.t != t) {
                        _rows.add(prev)
                        out.add(Emission.RowDone(prev))
                        // The scalars are also emitted once, right after the first row is closed.
                        if (_rows.size == 1) out.add(Emission.ScalarsNow(scalars))
                    }
                }
                open = row
            }

        }
        return out
    }

    /** Closes the open row (if any) and returns it as a RowDone,
     *  followed by the current scalars. */
    fun pendingEmissions(): List<Emission> {
        val out = mutableListOf<Emission>()
        open?.let { prev ->
            _rows.add(prev)
            // Clearing the open row keeps a second call from adding it again.
            open = null
            out.add(Emission.RowDone(prev))
        }
        out.add(Emission.ScalarsNow(scalars))
        return out
    }

    /**
     * Flushes the open row and assembles the recording; [ingest] stays
     * usable afterwards.
     */
    fun finish(): Recording {
        // The emissions are dropped here, and only the row flush matters.
        pendingEmissions()
        return assemble(startedAt, _rows, _laps, scalars)
    }

    private fun makeLaps(
        index: Int, splitAt: Double, sp: SessionEvent.SplitInterval,
    ): List<RecordingLap> {
        val workDur = sp.splitTimeSeconds
        val workDist = sp.splitDistanceMeters.toDouble()
        val restDur = sp.intervalRestSeconds.toDouble()
        val restDist = sp.intervalRestDistanceMeters.toDouble()

        val results = mutableListOf<RecordingLap>()
        if (workDur > 0) {
            // The windows are measured from the first tick of this split. Work covers [0, workDur)
            // and rest covers everything after. Work start is splitAt − rest − work: 300 − 60 −
            // 240 = 0. The rest start is 240.
            val w = window(0.0, workDur)
            results.add(RecordingLap(
                index = index, kind = "work",
                t = halfUpSigned(splitAt - restDur - workDur, 2),
                splitAt = halfUpSigned(splitAt, 2), durationS = workDur,
                distanceM = workDist,
                hr = if (w.hr != 0) w.hr else (sp.intervalHeartRate ?: 0),
                hrMin = w.hrMin ?: sp.intervalHeartRateMin?.takeIf { it > 0 },
                hrMax = w.hrMax ?: sp.intervalHeartRateMax?.takeIf { it > 0 },
                hrEnd = w.hrEnd ?: sp.intervalHeartRateEnd?.takeIf { it > 0 },
                sr = if (w.sr != 0) w.sr else (sp.intervalStrokeRate ?: 0),
                pace = ExportCard.measuredPace(workDur, workDist) ?: 0.0,
                power = PowerMath.avgWattsFromSplit(workDur, workDist),
                peakPower = w.peak, calories = sp.intervalCalories?.takeIf { it > 0 },
                workoutType = lastWorkoutType,
            ))
        }
        if (restDur > 0) {
            val r = window(workDur, Double.POSITIVE_INFINITY)
            results.add(RecordingLap(
                index = index, kind = "rest",
                t = halfUpSigned(splitAt - restDur, 2),
                splitAt = halfUpSigned(splitAt, 2), durationS = restDur,
                distanceM = restDist,
                hr = r.hr, hrMin = r.hrMin,
                hrMax = r.hrMax, hrEnd = r.hrEnd,
                sr = r.sr, pace = r.pace.toDouble(),
                power = if (restDist > 0) PowerMath.avgWattsFromSplit(restDur, restDist) else r.power,
                peakPower = r.peak, workoutType = lastWorkoutType,
            ))
        }
        return results
    }

    private class Tick(
        val elapsed: Double, val hr: Int, val pace: Int, val sr: Int,
        val power: Int, val peak: Int,
    )

    private class Window(
        val hr: Int = 0, val power: Int = 0, val pace: Int = 0, val sr: Int = 0,
        val peak: Int = 0, val hrMin: Int? = null, val hrMax: Int? = null,
        val hrEnd: Int? = null,
    )

    // Aggregates the ticks whose elapsed time, relative to the first tick,
    // lies in [lo, hi).
    private fun window(lo: Double, hi: Double): Window {
        /**
         * With no ticks, every field of the window is 0 or null.
         */
        val base = cycleTicks.minOfOrNull { it.elapsed } ?: return Window()
        val sel = cycleTicks.filter {
            val rel = it.elapsed - base
            rel >= lo && rel < hi
        }
        if (sel.isEmpty()) return Window()
        /**
         * Zeros are skipped, and integer division truncates: 150 and 151 give 150.
         */
        fun meanPositive(vals: List<Int>): Int {
            val nz = vals.filter { it > 0 }
            return if (nz.isNotEmpty()) nz.sum() / nz.size else 0
        }
        val hrs = sel.map { it.hr }.filter { it > 0 }
        /**
         * Power, unlike the other fields, averages over all ticks including zeros.
         */
        return Window(
            hr = meanPositive(sel.map { it.hr }),
            power = sel.sumOf(Tick::power) / sel.size,
            pace = meanPositive(sel.map { it.pace }),
            sr = meanPositive(sel.map { it.sr }),
            peak = sel.maxOf(Tick::peak),
            hrMin = hrs.minOrNull(),
            hrMax = hrs.maxOrNull(),
            hrEnd = hrs.lastOrNull(),
        )
    }

    companion object {
        const val ARMED_STATE = 0
        const val SPEED_WINDOW = 2
        const val STROKE_FRESH_SECONDS = 5.0
        val REST_STATES = setOf(3, 8, 9)

        /**
         * Assembles rows + laps + scalars into the recording: rows are
         * deduplicated by second (last one wins) and sorted, laps are
         * deduplicated by index and kind (last one wins, kept at the
         * position of the first), and the stroke count is measured off
         * the finalized samples.
         */
        fun assemble(
            startedAt: Instant,
            rows: List<Row>,
            laps: List<RecordingLap>,
            scalars: Scalars,
        ): Recording {
            // If a second appears twice, the later row replaces the earlier one. The keys are
            // sorted afterwards, so input order does not matter.
            val dedupedLastWins = linkedMapOf<Int, Row>()
            for (row in rows) dedupedLastWins[row.t] = row
            val ordered = dedupedLastWins.keys.sorted().map { dedupedLastWins.getValue(it) }
            val lapBySlot = linkedMapOf<String, Pair<Int, RecordingLap>>()
            laps.forEachIndexed { position, lap ->
                val slot = "${lap.index}/${lap.kind}"
                val seen = lapBySlot[slot]
                // A repeated lap keeps the position of its first occurrence but takes the newer
                // content.
                lapBySlot[slot] = (seen?.first ?: position) to lap
            }
            val samples = finalize(ordered)
            return Recording(
                startedAt = startedAt,
                machineType = scalars.machineType,
                workoutType = scalars.workoutType,
                strokeCount = strokeCountOf(samples),
                dragFactor = scalars.dragFactor,
                calories = scalars.calories,
                endOfWorkout = scalars.endOfWorkout,
                samples = samples,
                laps = lapBySlot.values.sortedBy { it.first }.map { it.second },
            )
        }

        /** The stroke count accumulated from the per-second stroke rates
         *  (Σ rate / 60), rounded half away from zero. */
        fun strokeCountOf(samples: RecordingSamples): Int =
            Rounding.halfAwayFromZeroToInt(samples.strokeRate.sum() / 60.0)

        private fun finalize(ordered: List<Row>): RecordingSamples {
            val cols = RecordingSamples.Builder()
            val n = ordered.size
            ordered.forEachIndexed { i, r ->
                // Rows without fresh stroke power take it from the speed
                // across the neighbouring rows.
                val watts = if (r.fresh) {
                    r.strokeWatts
                } else {
                    // The window takes up to 2 rows on each side, clipped at the ends. The time
                    // span comes from the rows' t values, so gaps in seconds widen it. For
                    // example, t 10..14 with distance 0..20 gives v = 5 m/s and 350 W.
                    val j0 = maxOf(0, i - SPEED_WINDOW)
                    val j1 = minOf(n - 1, i + SPEED_WINDOW)
                    val dt = (ordered[j1].t - ordered[j0].t).toDouble()
                    var v = 0.0
                    // A single row or a zero span gives speed 0, and so 0 W.
                    if (dt > 0) v = (ordered[j1].distance - ordered[j0].distance) / dt
                    cubeWatts(v)
                }
                cols.append(
                    r.t, halfUp(r.ergElapsed, 2), halfUp(r.distance, 1), halfUp(r.speed, 3),
                    halfUp(r.pace, 1), watts, r.strokeRate, r.hr, r.workoutState, r.cycle,
                )
            }
            return cols.build()
        }

        // Power from speed: P = 2.80 · v³, 0 outside (0, 10000) W.
        fun cubeWatts(speed: Double): Int {
            val v = speed.coerceAtLeast(0.0)
            // For example, 2 m/s gives 22.4, which rounds to 22 W. Negative speed is treated as 0.
            val watts = v.pow(3.0) * 2.80
            return if (watts.isFinite() && watts > 0 && watts < 10000) {
                floor(0.5 + watts).toInt()
            } else {
                0
            }
        }

        // Rounds half up at `digits` decimal places.
        fun halfUp(value: Double, digits: Int): Double {
            val scale = 10.0.pow(digits)
            // Because floor is used, negative values round toward +∞: −1.25 becomes −1.2.
            // halfUpSigned mirrors the value to avoid that.
            return floor(value * scale + 0.5) / scale
        }

        // Rounds half away from zero at `digits` decimal places.
        fun halfUpSigned(value: Double, digits: Int): Double =
            if (value < 0) -halfUp(-value, digits) else halfUp(value, digits)

        /** The machine's end-of-workout summary as a field map. */
        fun fieldsOf(summary: SessionEvent.EndOfWorkout): Map<String, Double> =
            buildMap {
                put("logEntryDateRaw", summary.logEntryDateRaw.toDouble())
                put("logEntryTimeRaw", summary.logEntryTimeRaw.toDouble())
                put("elapsedSeconds", summary.elapsedSeconds)
                put("distanceMeters", summary.distanceMeters)
                put("averageStrokeRate", summary.averageStrokeRate.toDouble())
                put("endingHeartRate", summary.endingHeartRate.toDouble())
                put("averageHeartRate", summary.averageHeartRate.toDouble())
                put("minHeartRate", summary.minHeartRate.toDouble())
                put("maxHeartRate", summary.maxHeartRate.toDouble())
                put("dragFactorAverage", summary.dragFactorAverage.toDouble())
                // The recovery heart rate is added only when present, so the key may be absent.
                summary.recoveryHeartRate?.let { put("recoveryHeartRate", it.toDouble()) }
                put("workoutType", summary.workoutType.toDouble())
                put("averagePaceSecondsPer500m", summary.averagePaceSecondsPer500m)
            }
    }
}
