package app.zenmerex.android.simulator

import app.zenmerex.android.ble.CSAFEOpcodes
import app.zenmerex.android.ble.PM5Connection
import app.zenmerex.android.ble.PM5ConnectionState
import app.zenmerex.android.ble.PM5DataStream
import app.zenmerex.android.ble.PM5Log
import app.zenmerex.android.domain.Duration
import app.zenmerex.android.domain.IntervalKind
import app.zenmerex.android.domain.PowerMath
import app.zenmerex.android.domain.PreparedInterval
import app.zenmerex.android.domain.SessionEvent
import app.zenmerex.android.persistence.Defaults
import kotlin.math.cbrt
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * On-device row. Two playback modes, both publishing into the same data stream a real PM5
 * drives ([PM5DataStream.publishSimulated]): a prepared plan walked interval by interval
 * (work → split or rest → advance, time/meter completion), otherwise a free steady row.
 */
class Simulator(
    private val stream: PM5DataStream,
    private val connection: PM5Connection?,
    private val scope: CoroutineScope?,
    private val defaults: Defaults? = null,
) {
    private val _isRunning = MutableStateFlow(false)
    val isRunning: StateFlow<Boolean> = _isRunning.asStateFlow()

    /**
     * The steady/avg wattage control, persisted via [Defaults].
     * Reads clamp through [SimulatorSamples.clampedAverage] (absent/0 → 200, out-of-band → clamp)
     * and writes clamp the same way, so a bad stored value can never escape the 30–250 band.
     * No [Defaults] injected → plain 200.
     */
    var averageWatts: Int
        get() = SimulatorSamples.clampedAverage(defaults?.int(SimulatorSamples.AVERAGE_WATTS_KEY) ?: 0)
        set(value) = defaults?.setInt(
            SimulatorSamples.AVERAGE_WATTS_KEY,
            SimulatorSamples.clampedAverage(value),
        ) ?: Unit

    // freeClock is the free-play elapsed; [restartJustRow] zeroes it so the next frame reads 0:00.
    private var freeClock = 0.0

    /**
     * When true, the next plan split is not published (only logged), so the rest that follows
     * it is closed only by the backstop. One-shot, consumed by the split it drops.
     */
    var dropNextSplit = false

    /**
     * Finish gate: when it returns true the plan runner holds its accumulators and re-emits the
     * current interval's frame instead of advancing. Never holds by default.
     */
    var holdPlayback: () -> Boolean = { false }

    // plan-runner state (valid while a plan is loaded)
    private var plan: List<PreparedInterval>? = null
    private var index = 0
    private var intervalElapsed = 0.0
    private var workDistance = 0.0
    private var lastWorkSeconds = 0.0
    private var lastWorkDistance = 0.0
    private var splitNumber = 0
    private var virtualSeconds = 0.0

    // distance and stroke accumulators, used by both modes
    private var cumulativeDistance = 0.0
    private var strokeCount = 0

    /** Run a prepared plan to completion, then continue as a free row until stopped or a new plan lands. */
    fun startPlan(intervals: List<PreparedInterval>) {
        plan = intervals
        index = 0
        intervalElapsed = 0.0
        workDistance = 0.0
        lastWorkSeconds = 0.0
        lastWorkDistance = 0.0
        splitNumber = 0
        virtualSeconds = 0.0
        cumulativeDistance = 0.0
        strokeCount = 0
        freeClock = 0.0
        start()
    }

    /** Free indefinite row at steady output. */
    fun playFree() {
        plan = null
        index = 0
        intervalElapsed = 0.0
        splitNumber = 0
        virtualSeconds = 0.0
        freeClock = 0.0
        cumulativeDistance = 0.0
        strokeCount = 0
        start()
    }

    /**
     * Put the free-play clock and the stroke/distance accumulators on a fresh segment, so the
     * next played frame reads 0:00 and the stroke counter and distance start over.
     */
    fun restartJustRow() {
        freeClock = 0.0
        cumulativeDistance = 0.0
        strokeCount = 0
    }

    fun start() {
        // When already running, the existing loop is kept. startPlan and playFree have already
        // reset their state, so a new plan takes over on the next tick.
        if (_isRunning.value) return
        // The real connection is dropped and its state forced to Streaming, so consumers see the
        // simulator as a connected PM5 under NAME.
        connection?.disconnect()
        connection?.overrideState(PM5ConnectionState.Streaming(NAME))
        _isRunning.value = true
        virtualSeconds = 0.0
        freeClock = 0.0
        cumulativeDistance = 0.0
        strokeCount = 0
        // With no scope nothing ticks on its own, and only tickForTesting advances playback.
        job = scope?.launch {
            while (isActive) {
                tick()
                delay(STEP_MILLIS)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
        _isRunning.value = false
        connection?.overrideState(PM5ConnectionState.Disconnected(null))
    }

    /** Test hook: one step without the timer loop. */
    fun tickForTesting() = tick()

    private var job: Job? = null

    private fun tick() {
        // The sample is taken before the clock advances, and its second truncates. With 0.5 s
        // steps, two consecutive ticks share one sample (t = 0, 0, 1, 1, …). averageWatts is
        // reread every tick, so a changed setting applies on the next step.
        val sample = SimulatorSamples.sample(virtualSeconds.toInt(), averageWatts.toDouble())
        virtualSeconds += STEP_SECONDS

        val runner = plan
        // An empty plan, or one walked to its end, falls through to free play. The free clock
        // starts at 0:00, since plan mode never advances it, while distance and stroke count
        // continue from the plan.
        if (runner == null || index >= runner.size) { tickFree(sample); return }

        tickInterval(runner, sample)
    }

    private fun tickFree(sample: SimulatorSamples.Sample) {
        val watts = sample.watts
        val speed = speed(watts)
        cumulativeDistance += speed * STEP_SECONDS
        freeClock += STEP_SECONDS
        // Counts ticks with a nonzero rate, one per 0.5 s step, not modelled strokes.
        if (sample.strokeRate > 0) strokeCount += 1
        // Pace is seconds per 500 m. Speeds at or below 0.1 m/s report 0 instead of an enormous
        // pace. Example: 200 W gives about 4.15 m/s, which is about 120.5 s (2:00.5).
        val pace = if (speed > 0.1) 500.0 / speed else 0.0
        stream.publishSimulated(
            SessionEvent.GeneralStatus(
                elapsedSeconds = freeClock, distanceMeters = cumulativeDistance,
                workoutType = 0, intervalType = 255,
                workoutState = 1, rowingState = 1, strokeState = 4,
                dragFactor = 120,
            ),
        )
        stream.publishSimulated(
            SessionEvent.AdditionalStatus1(
                elapsedSeconds = freeClock, speedMetersPerSecond = speed, strokeRate = minOf(60, sample.strokeRate),
                heartRate = if (sample.hr > 0) minOf(220, sample.hr) else null,
                currentPaceSecondsPer500m = pace, averagePaceSecondsPer500m = pace,
                machineType = SIMULATED_MACHINE_TYPE,
            ),
        )
        // StrokeData is sent only while power is positive, but AdditionalStrokeData always goes
        // out.
        if (watts > 0) {
            stream.publishSimulated(
                SessionEvent.StrokeData(
                    elapsedSeconds = freeClock, distanceMeters = cumulativeDistance,
                    strokeCount = strokeCount,
                ),
            )
        }
        val pm5Watts = watts.coerceIn(0, 2000)
        stream.publishSimulated(
            SessionEvent.AdditionalStrokeData(
                elapsedSeconds = freeClock, strokePowerWatts = pm5Watts,
                strokeCount = strokeCount,
            ),
        )
    }

    private fun tickInterval(runner: List<PreparedInterval>, sample: SimulatorSamples.Sample) {
        val current = runner[index]
        val working = current.kind == IntervalKind.Work

        // Finish-gate hold: re-emit the current frame without advancing any accumulator.
        if (holdPlayback()) { emitIntervalFrame(current, sample); return }

        // Rest intervals advance only the interval clock. Distance and strokes accumulate during
        // work alone.
        intervalElapsed += STEP_SECONDS
        if (working) {
            // A distance interval ends at its distance, as on the PM5: the step reaching it covers
            // only the metres left.
            val left = (current.duration as? Duration.Distance)?.let { it.meters - workDistance } ?: Double.MAX_VALUE
            val metres = minOf(speed(sample.watts) * STEP_SECONDS, left)
            cumulativeDistance += metres
            workDistance += metres
            if (sample.strokeRate > 0) strokeCount += 1
        }

        // Completion is checked after this step's accumulation, so a 60 s interval completes on
        // its 120th tick. Open durations never complete, so playback stays on that interval until
        // a new plan or playFree.
        if (isComplete(current)) {
            // The tick that finishes the last interval shows its end figures before the split; the
            // next tick is free play.
            if (index == runner.lastIndex) emitIntervalFrame(current, sample)
            crossBoundary(runner, current, sample)
            if (index >= runner.size) { plan = null; return }
        }
        val shown = runner.getOrNull(index) ?: current
        emitIntervalFrame(shown, sample)
    }

    private fun crossBoundary(runner: List<PreparedInterval>, completed: PreparedInterval, sample: SimulatorSamples.Sample) {
        // Work followed by rest sends only a rest-state status here, and its split is published
        // when the rest completes, carrying the rest's planned seconds. Work followed by work, or
        // by the end of the plan, splits immediately with zero rest.
        if (completed.kind == IntervalKind.Work) {
            // Saved before intervalElapsed and workDistance are reset below, because the following
            // rest's split reports these work figures.
            lastWorkSeconds = intervalElapsed
            lastWorkDistance = workDistance
            index += 1
            val next = runner.getOrNull(index)
            if (next?.kind == IntervalKind.Rest) {
                stream.publishSimulated(
                    SessionEvent.GeneralStatus(
                        elapsedSeconds = lastWorkSeconds, distanceMeters = cumulativeDistance,
                        workoutType = 6, intervalType = 1,
                        workoutState = WORKOUT_STATE_REST, rowingState = 1, strokeState = 4,
                        dragFactor = 120,
                    ),
                )
            } else {
                // The number advances even if the split is then dropped, so the next published
                // split skips a number.
                splitNumber += 1
                emitSplit(restSeconds = 0.0, sample = sample)
            }
        } else {
            splitNumber += 1
            // Rests whose duration is not Time report 0 rest seconds, since plannedSeconds returns
            // 0 for them.
            emitSplit(restSeconds = plannedSeconds(completed), sample = sample)
            index += 1
        }
        intervalElapsed = 0.0
        workDistance = 0.0
    }

    private fun emitSplit(restSeconds: Double, sample: SimulatorSamples.Sample) {
        // One-shot gate: the caller has already advanced state; only the split's publish is skipped.
        if (dropNextSplit) {
            // Cleared before returning, so exactly one split is dropped per set.
            dropNextSplit = false
            PM5Log.add("[Simulator] dropping split #$splitNumber on purpose — the rest after it has only the backstop left")
            return
        }
        stream.publishSimulated(
            SessionEvent.SplitInterval(
                elapsedSeconds = lastWorkSeconds,
                // cumulative segment-end distance
                distanceMeters = cumulativeDistance,
                splitTimeSeconds = lastWorkSeconds,
                splitDistanceMeters = lastWorkDistance.roundToInt(),
                intervalRestSeconds = restSeconds.roundToInt(),
                splitNumber = splitNumber,
            ),
        )
        // Follow the split with the matching split averages (pace, speed, watts, HR).
        val splitSecs = maxOf(0.1, lastWorkSeconds)
        val avgSpeed = lastWorkDistance / splitSecs
        stream.publishSimulated(
            SessionEvent.AdditionalSplitInterval(
                elapsedSeconds = lastWorkSeconds,
                avgStrokeRate = minOf(60, sample.strokeRate),
                workHeartRate = if (sample.hr > 0) sample.hr else null,
                avgPaceSecondsPer500m = if (avgSpeed > 0.1) 500.0 / avgSpeed else 0.0,
                avgSpeedMetersPerSecond = avgSpeed,
                avgPowerWatts = PowerMath.avgWattsFromSplit(lastWorkSeconds, lastWorkDistance),
                restHeartRate = 110,
                splitNumber = splitNumber,
                ergMachineType = SIMULATED_MACHINE_TYPE,
            ),
        )
    }

    private fun emitIntervalFrame(current: PreparedInterval, sample: SimulatorSamples.Sample) {
        val working = current.kind == IntervalKind.Work
        val watts = if (working) sample.watts else 0
        val sr = if (working) sample.strokeRate else 0
        val speed = if (working) speed(watts) else 0.0
        val pace = if (speed > 0.1) 500.0 / speed else 0.0
        val planned = plannedSeconds(current)
        // Work time is capped at the planned seconds, so a held or finishing frame never shows
        // more than the plan. Distance intervals (planned 0) show raw elapsed. During rest the
        // clock stays frozen at the last work time.
        val elapsed = if (working) {
            if (planned > 0) minOf(intervalElapsed, planned) else intervalElapsed
        } else lastWorkSeconds
        // Example: a 60 s rest at 15 s elapsed reports 45. Rests without a Time duration report 0.
        val restRemaining = if (!working) maxOf(0.0, planned - intervalElapsed) else 0.0
        stream.publishSimulated(
            SessionEvent.GeneralStatus(
                elapsedSeconds = elapsed, distanceMeters = cumulativeDistance,
                workoutType = 6, intervalType = if (working) 0 else 1,
                workoutState = if (working) WORKOUT_STATE_WORK else WORKOUT_STATE_REST,
                rowingState = 1, strokeState = 4,
                dragFactor = 120,
            ),
        )
        stream.publishSimulated(
            SessionEvent.AdditionalStatus1(
                elapsedSeconds = elapsed, speedMetersPerSecond = speed, strokeRate = minOf(60, sr),
                heartRate = if (sample.hr > 0) minOf(220, sample.hr) else null,
                currentPaceSecondsPer500m = pace, averagePaceSecondsPer500m = pace,
                restSeconds = restRemaining,     // the rest countdown
                machineType = SIMULATED_MACHINE_TYPE,
            ),
        )
        // Built first but published last, keeping StrokeData ahead of AdditionalStrokeData as in
        // free mode.
        val power = SessionEvent.AdditionalStrokeData(
            elapsedSeconds = elapsed, strokePowerWatts = watts.coerceIn(0, 2000),
            strokeCount = strokeCount,
        )
        if (watts > 0) {
            stream.publishSimulated(
                SessionEvent.StrokeData(
                    elapsedSeconds = elapsed, distanceMeters = cumulativeDistance,
                    strokeCount = strokeCount,
                ),
            )
        }
        stream.publishSimulated(power)
    }

    private fun plannedSeconds(i: PreparedInterval): Double =
        when (val d = i.duration) { is Duration.Time -> d.seconds.toDouble(); else -> 0.0 }

    private fun isComplete(i: PreparedInterval): Boolean =
        when (val d = i.duration) {
            is Duration.Time -> intervalElapsed >= d.seconds
            is Duration.Distance -> workDistance >= d.meters
            is Duration.Open -> false
        }

    private fun speed(watts: Int): Double =
        if (watts <= 0) 0.0 else cbrt(watts / DRAG_CONSTANT)  // inverse of watts = 2.8 · speed³

    private companion object {
        const val NAME = "Simulator"
        const val STEP_MILLIS = 500L
        // Each 500 ms tick adds 0.5 s of simulated time, so playback runs in real time.
        const val STEP_SECONDS = (STEP_MILLIS / 1000.0)
        // Machine type the simulator stands in for.
        const val SIMULATED_MACHINE_TYPE = 128
        // Drag constant of the watts → speed model in [speed].
        const val DRAG_CONSTANT = 2.8
        // CSAFE workout-state wire values the boundary frames carry, from the typed opcodes.
        private val WORKOUT_STATE_REST = CSAFEOpcodes.WorkoutState.IntervalRest.raw
        private val WORKOUT_STATE_WORK = CSAFEOpcodes.WorkoutState.IntervalWorkTime.raw
    }
}
