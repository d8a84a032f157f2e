package app.zenmerex.android.ble

import app.zenmerex.android.domain.FitResult
import app.zenmerex.android.domain.WorkoutProgram

/**
 * Encoders for the byte sequences the App writes to the Concept2 PM5
 * CSAFE control point. Every command list is wrapped in the CSAFE
 * Proprietary (`0x76`) command before framing with [CSAFEFrame].
 *
 * The SETUP frames cover all six workout kinds. Interval programs may
 * span several frames; fixed programs and Just Row fit in one.
 */
object CSAFEEncoder {

    /**
     * Single frame that sets the screen state to
     * `(Workout, TerminateWorkout)`, ending the running workout.
     */
    fun terminateWorkoutFrame(): ByteArray {
        val body = listOf(
            0x13, 2,
            CSAFEOpcodes.ScreenType.Workout.raw,
            CSAFEOpcodes.ScreenValue.TerminateWorkout.raw,
        )
        // The wrapper is `[0x76, body length, body...]`; the length counts only the body, not the
        // 0x76 or the length byte itself.
        return CSAFEFrame.encode(listOf(0x76, body.size) + body)
    }

    /** Single frame that loads a Just Row workout. */
    fun justRowFrame(): ByteArray {
        val body = listOf(0x01, 1, CSAFEOpcodes.WorkoutType.JustRowSplits.raw, 0x14, 1, 1) +
            trailerScreenStateBytes()
        return CSAFEFrame.encode(listOf(0x76, body.size) + body)
    }

    /**
     * Build the SETUP frames for the supplied program, stamping the
     * PM5 clock from [now] (defaults to the system clock). Returns an
     * empty list when the program fails its fit check or can't be
     * encoded.
     */
    fun encodeMultiFrame(
        program: WorkoutProgram,
        now: java.time.LocalDateTime = java.time.LocalDateTime.now(),
    ): List<ByteArray> {
        // A failed fit check returns an empty list, the same result as a program that can't be
        // encoded, so callers can't tell the two cases apart.
        if (program.fitCheck() !is FitResult.Ok) return emptyList()
        return when (val kind = program.kind) {
            is WorkoutProgram.Kind.VariableInterval -> packIntervalFrames(
                intervals = kind.intervals,
                workoutType = CSAFEOpcodes.WorkoutType.VariableInterval,
                now = now,
            )
            is WorkoutProgram.Kind.VariableUndefinedRest -> packIntervalFrames(
                intervals = kind.intervals,
                workoutType = CSAFEOpcodes.WorkoutType.VariableInterval,
                now = now,
                undefinedRestTrailer = true,
            )
            WorkoutProgram.Kind.JustRow -> listOf(justRowFrame())
            else -> encodeFixedFrame(program, now)?.let { listOf(it) } ?: emptyList()
        }
    }

    /** The workout type the PM5 should report once [program] is loaded. */
    fun expectedWorkoutType(program: WorkoutProgram): CSAFEOpcodes.WorkoutType =
        when (program.kind) {
            is WorkoutProgram.Kind.FixedDistance -> CSAFEOpcodes.WorkoutType.FixedDistanceSplits
            is WorkoutProgram.Kind.FixedTime -> CSAFEOpcodes.WorkoutType.FixedTimeSplits
            is WorkoutProgram.Kind.FixedCalorie -> CSAFEOpcodes.WorkoutType.FixedCalorieSplits
            is WorkoutProgram.Kind.VariableInterval -> CSAFEOpcodes.WorkoutType.VariableInterval
            is WorkoutProgram.Kind.VariableUndefinedRest -> CSAFEOpcodes.WorkoutType.VariableInterval
            // This `when` is an expression with no else branch, so a new program kind won't
            // compile until it is mapped here.
            WorkoutProgram.Kind.JustRow -> CSAFEOpcodes.WorkoutType.JustRowSplits
        }

    /** Maximum number of command bytes carried in one frame body. */
    private const val PER_FRAME_BODY_BUDGET = 99

    private fun packIntervalFrames(
        intervals: List<WorkoutProgram.ProgrammedInterval>,
        workoutType: CSAFEOpcodes.WorkoutType,
        now: java.time.LocalDateTime,
        undefinedRestTrailer: Boolean = false,
    ): List<ByteArray> {
        // No intervals means no frames at all, not even a clock-only frame.
        if (intervals.isEmpty()) return emptyList()
        // One complete command stream, split into frames below. Frame
        // boundaries land on command boundaries, so no single command
        // is split across frames.
        val body = ArrayList<Int>().apply {
            addAll(setTimeAndDateBlock(now))
            intervals.forEachIndexed { i, interval ->
                addAll(listOf(0x18, 1, i and 0xFF))
                // The workout type command is sent only once, right after the first interval's
                // index command, so later intervals don't reset it.
                if (i == 0) {
                    addAll(listOf(
                        0x01,
                        1,
                        workoutType.raw,
                    ))
                }
                addAll(intervalBlockInner(interval))
            }
            // This trailer follows every interval and comes before the screen-state trailer, so
            // the screen-state command stays last.
            if (undefinedRestTrailer) {
                addAll(listOf(0x01, 1, CSAFEOpcodes.WorkoutType.VariableUndefinedRest.raw))
                addAll(listOf(
                    0x05,
                    5,
                    CSAFEOpcodes.DurationType.Distance.raw,
                    0, 0, 0, 0,
                ))
            }
            // Packing keeps command order, so this screen-state command always ends up in the last
            // frame.
            addAll(trailerScreenStateBytes())
        }
        // Cut the stream back into commands using each command's length byte.
        val commands = ArrayList<List<Int>>()
        var p = 0
        // Each command is `[opcode, n, n bytes]`, so its total length is the length byte plus 2. A
        // partial command at the end is dropped rather than read past the end of the stream.
        while (p + 1 < body.size) {
            val cmdLen = body[p + 1] + 2
            if (p + cmdLen > body.size) break
            commands.add(body.subList(p, p + cmdLen).toList())
            p += cmdLen
        }
        // Greedy-pack into frames of ≤99 payload bytes each.
        val frames = ArrayList<ByteArray>()
        var current = ArrayList<Int>()
        for (cmd in commands) {
            // A command is never split. If one command alone exceeds the budget, it still goes
            // into a frame by itself, because it is added to an empty frame. The 0x76 and length
            // bytes are not counted against the budget.
            if (current.isNotEmpty() && current.size + cmd.size > PER_FRAME_BODY_BUDGET) {
                frames.add(CSAFEFrame.encode(listOf(0x76, current.size) + current))
                current = ArrayList()
            }
            current.addAll(cmd)
        }
        if (current.isNotEmpty()) {
            frames.add(CSAFEFrame.encode(listOf(0x76, current.size) + current))
        }
        return frames
    }

    /**
     * SetTimeAndDate sub-command: `[0x22, 0x07, hour12, minute,
     * AM/PM, month, day, year_hi, year_lo]`. hour12 is 1..12
     * (12-hour clock); AM/PM is 0=AM, 1=PM.
     */
    private fun setTimeAndDateBlock(now: java.time.LocalDateTime): List<Int> {
        val hour24 = now.hour
        // This maps 0 to 12, 1..11 to themselves, 12 to 12 and 13..23 to 1..11, so midnight is 12
        // AM and noon is 12 PM.
        val hour12 = ((hour24 + 11) % 12) + 1
        val ampm = if (hour24 >= 12) 1 else 0
        val year = now.year
        return listOf(
            0x22, 0x07,
            hour12,
            now.minute,
            ampm,
            now.monthValue,
            now.dayOfMonth,
            (year shr 8) and 0xFF,
            year and 0xFF,
        )
    }

    /**
     * Build the single CSAFE frame for a non-interval workout
     * (fixed_distance / fixed_time / fixed_calorie). Returns null
     * when [program] fails its fit check or is not one of those
     * kinds.
     */
    fun encodeFixedFrame(
        program: WorkoutProgram,
        now: java.time.LocalDateTime = java.time.LocalDateTime.now(),
    ): ByteArray? {
        if (program.fitCheck() !is FitResult.Ok) return null
        val inner = ArrayList<Int>()
        when (val kind = program.kind) {
            is WorkoutProgram.Kind.FixedDistance -> {
                inner.addAll(setTimeAndDateBlock(now))
                inner.addAll(listOf(0x01, 1, CSAFEOpcodes.WorkoutType.FixedDistanceSplits.raw))
                // The same distance is written under both 0x03 and 0x05.
                inner.addAll(listOf(0x03, 5, CSAFEOpcodes.DurationType.Distance.raw) + beBytes(kind.meters.toLong()))
                inner.addAll(listOf(0x05, 5, CSAFEOpcodes.DurationType.Distance.raw) + beBytes(kind.meters.toLong()))
                inner.addAll(listOf(0x14, 1, 1))
                inner.addAll(trailerScreenStateBytes())
            }
            is WorkoutProgram.Kind.FixedTime -> {
                inner.addAll(setTimeAndDateBlock(now))
                inner.addAll(listOf(0x01, 1, CSAFEOpcodes.WorkoutType.FixedTimeSplits.raw))
                // Seconds are scaled by 100, so 90 s becomes 9000. Long arithmetic keeps the
                // product from overflowing Int.
                val unitRaw = kind.seconds.toLong() * 100L
                inner.addAll(listOf(0x03, 5, CSAFEOpcodes.DurationType.Time.raw) + beBytes(unitRaw))
                inner.addAll(listOf(0x05, 5, CSAFEOpcodes.DurationType.Time.raw) + beBytes(unitRaw))
                inner.addAll(listOf(0x14, 1, 1))
                inner.addAll(trailerScreenStateBytes())
            }
            is WorkoutProgram.Kind.FixedCalorie -> {
                inner.addAll(setTimeAndDateBlock(now))
                inner.addAll(listOf(0x01, 1, CSAFEOpcodes.WorkoutType.FixedCalorieSplits.raw))
                inner.addAll(listOf(0x03, 5, CSAFEOpcodes.DurationType.Calories.raw) + beBytes(kind.calories.toLong()))
                inner.addAll(listOf(0x05, 5, CSAFEOpcodes.DurationType.Calories.raw) + beBytes(kind.calories.toLong()))
                inner.addAll(listOf(0x14, 1, 1))
                inner.addAll(trailerScreenStateBytes())
            }
            else -> return null
        }
        return CSAFEFrame.encode(listOf(0x76, inner.size) + inner)
    }

    /**
     * Trailer `SetScreenState(Workout, PrepareToRowWorkout)` —
     * `[0x13, 0x02, Workout, PrepareToRowWorkout]`. Also used as the
     * trailer of [justRowFrame].
     */
    private fun trailerScreenStateBytes(): List<Int> = listOf(
        0x13, 0x02,
        CSAFEOpcodes.ScreenType.Workout.raw,
        CSAFEOpcodes.ScreenValue.PrepareToRowWorkout.raw,
    )

    /** Stamp a 32-bit value as four big-endian bytes (PM5 wire convention). */
    private fun beBytes(value: Long): List<Int> = listOf(
        ((value shr 24) and 0xFF).toInt(),
        ((value shr 16) and 0xFF).toInt(),
        ((value shr 8) and 0xFF).toInt(),
        (value and 0xFF).toInt(),
    )

    /**
     * The per-interval command block: interval type, duration, rest
     * seconds, optional target pace, and a closing `[0x14, 1, 1]`.
     */
    private fun intervalBlockInner(
        interval: WorkoutProgram.ProgrammedInterval,
    ): List<Int> {
        val block = ArrayList<Int>()
        block.addAll(listOf(0x17, 1, interval.intervalType.raw))
        block.addAll(
            listOf(0x03, 5, interval.durationType.raw) +
                beBytes(interval.durationRaw),
        )
        // Rest seconds are sent as two big-endian bytes, so only the low 16 bits survive. For
        // example, 90 becomes `0x00, 0x5A`.
        block.addAll(
            listOf(
                0x04, 2,
                (interval.restSeconds shr 8) and 0xFF,
                interval.restSeconds and 0xFF,
            ),
        )
        // The pace command is emitted only when a target is set. Its length byte is 4, matching
        // the four bytes from beBytes.
        interval.target?.let { t ->
            block.addAll(listOf(0x06, 4) + beBytes(t.secondsPer500mX100))
        }
        block.addAll(listOf(0x14, 1, 1))
        return block
    }

}
