// Stand-in for a Concept2 PM5 rowing monitor, the erg's Bluetooth LE side, for Robolectric tests and
// the README's start. It is no part of the app.
//
// It advertises under a name containing "PM5" and offers the PM5's published GATT layout: device
// information (0x0010), the control service (0x0020: the app writes CSAFE frames to 0x0021, the
// answers come back as notifications on 0x0022, in 20-byte pieces) and the rowing service (0x0030:
// status, stroke, split and end-of-workout notifications 0x0031–0x0039, sample rate 0x0034).
// It reaches the app through PeripheralStandIn (Robolectric's Bluetooth shadows; see there what the
// shadows carry and where the stand-in calls the app's BluetoothGattCallback itself).
//
// What the monitor does, as far as the app asks for it:
//  - CSAFE: frames are checked (flags, byte stuffing, XOR checksum); the proprietary SETPMCFG
//    wrapper 0x76 takes the workout sub-commands (workout type 0x01, duration 0x03, rest 0x04,
//    split 0x05, target pace 0x06, screen state 0x13, configure 0x14, interval type 0x17,
//    interval number 0x18, time and date 0x22), and GETPMCFG 0x7E answers the screen-state status
//    0x86. Every answer starts with the status byte (bit 7 the frame toggle, bits 4-5 this frame's
//    verdict: OK or Reject, bits 0-3 the state machine) and echoes each command as
//    [id][byte count][data]. Values outside the monitor's ranges (distance 100 m – 1000 km, time
//    20 s – 9:59:59, calories 5–999, rest up to 9:55, at most 50 intervals) are refused: the frame
//    is answered with Reject and the program never arms.
//  - Programs: screen state (Workout, PrepareToRowWorkout) arms what the frames set; the armed
//    workout shows in the next General Status (workout type, WaitToBegin). A VariableUndefinedRest
//    program shows as VariableInterval (type 8), as the app's PM5 experiments note the erg does.
//    (Workout, TerminateWorkout) shows Terminate for a moment, then WaitToBegin on a Just Row.
//  - Rowing: [row] puts a rower on the erg at a steady pace and rate; the first pull starts the
//    armed workout. The monitor then sends status at the sample rate (500 ms until the app sets
//    another), stroke data on each stroke, split data at each split or interval end, and the
//    end-of-workout summary when a fixed piece or the last interval is done. Interval workouts
//    restart their time and distance at each interval, as the PM5 does.
package app.zenmerex.stubs.devices

import java.time.LocalDateTime
import java.util.UUID
import kotlin.math.ceil
import kotlin.math.max

class PM5StandIn(
    name: String = "PM5 430000001 Row",
    address: String = "C2:05:43:00:00:01",
    rssi: Int = -55,
) : PeripheralStandIn(name, address, rssi) {

    /** A rower pulling at a steady pace (seconds per 500 m) and stroke rate. */
    private data class Rower(val paceSecondsPer500m: Double, val strokeRate: Int)

    @Volatile private var rower: Rower? = null

    /** Puts a rower on the erg: the next tick starts the armed workout (or a Just Row). */
    fun row(paceSecondsPer500m: Double = 120.0, strokeRate: Int = 24) {
        rower = Rower(paceSecondsPer500m, strokeRate)
    }

    /** The rower lets go of the handle. */
    fun stopRowing() {
        rower = null
    }

    // ── The program being set by CSAFE frames, and the armed one ──────────────

    private class StagedInterval(var type: Int = INTERVAL_TIME, var unit: Int = UNIT_TIME, var amount: Long = 0, var rest: Int = 0)

    private class Staged {
        var type: Int? = null
        var fixedUnit = UNIT_TIME
        var fixedAmount = 0L
        var splitAmount = 0L
        val intervals = sortedMapOf<Int, StagedInterval>()
        var current = -1
        var refused = false
    }

    /** One piece of the armed workout: a fixed piece, or one interval with its rest. */
    private data class Piece(val unit: Int, val amount: Long, val restSeconds: Int, val untilReady: Boolean, val intervalType: Int)

    private var staged = Staged()
    private var pieces: List<Piece> = emptyList()
    private var splitEvery = 0L
    private var isInterval = false

    // ── What the monitor shows ────────────────────────────────────────────────

    private var workoutType = JUST_ROW
    private var workoutState = WAIT_TO_BEGIN
    private var rowingState = 0
    private var strokeState = 0
    private var screenValue = 0
    private var terminateLeft = 0.0
    private var frameToggle = 0
    private var sampleMillis = 500L
    private var dragFactor = 120

    // Where the row stands. Elapsed and distance are per interval on interval workouts.
    private var elapsed = 0.0
    private var distance = 0.0
    private var calories = 0.0
    private var totalElapsed = 0.0
    private var totalDistance = 0.0
    private var totalWork = 0.0
    private var strokes = 0
    private var strokeRateSum = 0L
    private var piece = 0
    private var restLeft = 0.0
    private var splitsDone = 0
    private var splitStartElapsed = 0.0
    private var splitStartDistance = 0.0
    private var lastSplitTime = 0.0
    private var lastSplitDistance = 0.0
    private var nextStrokeAt = 0.0
    private var sinceBroadcast = 0.0
    private var lastTickNanos = System.nanoTime()

    private val controlBuffer = ArrayList<Int>()

    // ── GATT layout ───────────────────────────────────────────────────────────

    override fun services() = listOf(
        service(
            c2(0x0010),
            readable(c2(0x0011), "PM5".toByteArray()),
            readable(c2(0x0012), "430000001".toByteArray()),
            readable(c2(0x0014), "171".toByteArray()),
            readable(c2(0x0015), "Concept2".toByteArray()),
        ),
        service(c2(0x0020), writable(CONTROL_RECEIVE), notifying(CONTROL_TRANSMIT)),
        service(
            c2(0x0030),
            notifying(GENERAL_STATUS), notifying(ADDITIONAL_STATUS_1), notifying(ADDITIONAL_STATUS_2),
            writable(SAMPLE_RATE),
            notifying(STROKE_DATA), notifying(ADDITIONAL_STROKE_DATA),
            notifying(SPLIT_INTERVAL), notifying(ADDITIONAL_SPLIT_INTERVAL), notifying(END_OF_WORKOUT),
        ),
    )

    override fun connected() {
        controlBuffer.clear()
        sinceBroadcast = 0.0
    }

    override fun disconnected() {
        controlBuffer.clear()
    }

    override fun written(uuid: UUID, value: ByteArray) {
        when (uuid) {
            SAMPLE_RATE -> if (value.isNotEmpty()) {
                sampleMillis = when (value[0].toInt()) { 0 -> 1000L; 1 -> 500L; 2 -> 250L; 3 -> 100L; else -> sampleMillis }
            }
            CONTROL_RECEIVE -> {
                for (b in value) {
                    val v = b.toInt() and 0xFF
                    if (v == FRAME_START) controlBuffer.clear()
                    controlBuffer.add(v)
                    if (v == FRAME_END) {
                        val frame = controlBuffer.toList()
                        controlBuffer.clear()
                        reply(frame)
                    }
                }
            }
        }
    }

    // ── CSAFE ─────────────────────────────────────────────────────────────────

    /** Answers one frame: a frame that doesn't check out is answered with "Bad" and no commands. */
    private fun reply(frame: List<Int>) {
        val payload = unframe(frame)
        val answer = if (payload == null) listOf(status(VERDICT_BAD)) else answer(payload)
        val wire = frame(answer)
        radio.schedule({
            var at = 0
            while (at < wire.size) {
                val end = minOf(at + 20, wire.size)
                notify(CONTROL_TRANSMIT, wire.copyOfRange(at, end))
                at = end
            }
        }, REPLY_MILLIS, java.util.concurrent.TimeUnit.MILLISECONDS)
    }

    private fun answer(payload: List<Int>): List<Int> {
        var verdict = VERDICT_OK
        val out = ArrayList<Int>()
        var i = 0
        while (i < payload.size) {
            val cmd = payload[i]
            if (cmd >= 0x80) {
                // Short commands carry no data; the monitor acknowledges them.
                out += cmd
                i += 1
                continue
            }
            if (i + 1 >= payload.size || i + 2 + payload[i + 1] > payload.size) { verdict = VERDICT_BAD; break }
            val data = payload.subList(i + 2, i + 2 + payload[i + 1])
            i += 2 + payload[i + 1]
            when (cmd) {
                SETPMCFG -> {
                    val (records, ok) = configure(data)
                    out += listOf(cmd, records.size) + records
                    if (!ok) verdict = VERDICT_REJECT
                }
                GETPMCFG, GETPMDATA -> {
                    val records = query(data)
                    if (records == null) verdict = VERDICT_REJECT else out += listOf(cmd, records.size) + records
                }
                else -> verdict = VERDICT_REJECT
            }
        }
        return listOf(status(verdict)) + out
    }

    private fun status(verdict: Int): Int {
        frameToggle = frameToggle xor 0x80
        val machine = when (workoutState) {
            WAIT_TO_BEGIN, TERMINATE -> MACHINE_READY
            WORKOUT_END, WORKOUT_LOGGED -> MACHINE_FINISHED
            else -> MACHINE_IN_USE
        }
        return frameToggle or (verdict shl 4) or machine
    }

    /** Applies the SETPMCFG sub-commands; echoes each one. False when one was refused. */
    private fun configure(data: List<Int>): Pair<List<Int>, Boolean> {
        val echo = ArrayList<Int>()
        var ok = true
        var i = 0
        while (i + 1 < data.size) {
            val sub = data[i]
            val n = data[i + 1]
            if (i + 2 + n > data.size) { ok = false; break }
            val d = data.subList(i + 2, i + 2 + n)
            i += 2 + n
            echo += listOf(sub, 0)
            if (!set(sub, d)) {
                ok = false
                staged.refused = true
            }
        }
        return echo to ok
    }

    /** One SETPMCFG sub-command; false when the monitor refuses it. */
    private fun set(sub: Int, d: List<Int>): Boolean = when (sub) {
        SET_WORKOUT_TYPE -> {
            val type = d.getOrNull(0)
            if (type == null || type !in WORKOUT_TYPES) false
            else {
                if (type in FIXED_TYPES || type == JUST_ROW) staged = Staged()
                staged.type = type
                true
            }
        }
        SET_WORKOUT_DURATION -> {
            val unit = d.getOrNull(0)
            val amount = be(d, 1, 4)
            if (unit == null || amount == null || !inRange(unit, amount)) false
            else {
                val interval = staged.intervals[staged.current]
                if (interval != null) { interval.unit = unit; interval.amount = amount } else { staged.fixedUnit = unit; staged.fixedAmount = amount }
                true
            }
        }
        SET_REST_DURATION -> {
            val rest = be(d, 0, 2)?.toInt()
            val interval = staged.intervals[staged.current]
            if (rest == null || rest > MAX_REST_SECONDS || interval == null) false else { interval.rest = rest; true }
        }
        SET_SPLIT_DURATION -> {
            val amount = be(d, 1, 4)
            if (amount == null) false else { staged.splitAmount = amount; true }
        }
        SET_TARGET_PACE -> be(d, 0, 4) != null
        SET_INTERVAL_TYPE -> {
            val type = d.getOrNull(0)
            val interval = staged.intervals[staged.current]
            if (type == null || type > INTERVAL_DISTANCE_REST_UNDEFINED || interval == null) false else { interval.type = type; true }
        }
        SET_INTERVAL_NUMBER -> {
            val index = d.getOrNull(0)
            if (index == null || index >= MAX_INTERVALS) false
            else {
                if (index == 0) staged = Staged().also { it.type = staged.type }
                staged.current = index
                staged.intervals.getOrPut(index) { StagedInterval() }
                true
            }
        }
        CONFIGURE_WORKOUT -> d.size == 1
        SET_TIME_AND_DATE -> d.size == 7
        SET_SCREEN_STATE -> when (d.getOrNull(1)) {
            SCREEN_PREPARE_TO_ROW -> arm()
            SCREEN_TERMINATE -> { terminate(); true }
            null -> false
            else -> { screenValue = d[1]; true }
        }
        else -> false
    }

    /** GETPMCFG / GETPMDATA: only the screen-state status is asked for. */
    private fun query(data: List<Int>): List<Int>? {
        val out = ArrayList<Int>()
        for (sub in data) {
            if (sub != GET_SCREEN_STATE_STATUS) return null
            out += listOf(sub, 3, SCREEN_TYPE_WORKOUT, screenValue, 0)
        }
        return out
    }

    private fun inRange(unit: Int, amount: Long): Boolean = when (unit) {
        UNIT_TIME -> amount in 2_000L..3_599_900L
        UNIT_DISTANCE -> amount in 100L..1_000_000L
        UNIT_CALORIES -> amount in 5L..999L
        else -> false
    }

    /** Arms the staged program; false (refused) when the frames left it incomplete or refused. */
    private fun arm(): Boolean {
        val s = staged
        val type = s.type ?: return false
        if (s.refused) return false
        val armed: List<Piece> = when (type) {
            JUST_ROW -> emptyList()
            in FIXED_TYPES -> {
                if (s.fixedAmount <= 0) return false
                listOf(Piece(s.fixedUnit, s.fixedAmount, 0, false, 255))
            }
            else -> {
                if (s.intervals.isEmpty() || s.intervals.values.any { it.amount <= 0 }) return false
                s.intervals.values.map {
                    val untilReady = it.type == INTERVAL_TIME_REST_UNDEFINED || it.type == INTERVAL_DISTANCE_REST_UNDEFINED
                    Piece(it.unit, it.amount, it.rest, untilReady, it.type)
                }
            }
        }
        pieces = armed
        isInterval = type !in FIXED_TYPES && type != JUST_ROW
        splitEvery = if (type in FIXED_TYPES && s.splitAmount > 0) s.splitAmount else armed.firstOrNull()?.amount ?: 0L
        workoutType = if (type == VARIABLE_UNDEFINED_REST) VARIABLE_INTERVAL else type
        screenValue = SCREEN_PREPARE_TO_ROW
        terminateLeft = 0.0
        toStart()
        return true
    }

    private fun terminate() {
        screenValue = SCREEN_TERMINATE
        workoutState = TERMINATE
        rowingState = 0
        terminateLeft = TERMINATE_SECONDS
    }

    /** WaitToBegin with everything at zero. */
    private fun toStart() {
        workoutState = WAIT_TO_BEGIN
        rowingState = 0
        elapsed = 0.0; distance = 0.0; calories = 0.0
        totalElapsed = 0.0; totalDistance = 0.0; totalWork = 0.0
        strokes = 0; strokeRateSum = 0; piece = 0; restLeft = 0.0
        splitsDone = 0; splitStartElapsed = 0.0; splitStartDistance = 0.0
        lastSplitTime = 0.0; lastSplitDistance = 0.0; nextStrokeAt = 0.0
    }

    // ── Rowing ────────────────────────────────────────────────────────────────

    override fun tick() {
        val now = System.nanoTime()
        val dt = (now - lastTickNanos) / 1e9
        lastTickNanos = now
        if (terminateLeft > 0) {
            terminateLeft -= dt
            if (terminateLeft <= 0) {
                workoutType = JUST_ROW
                pieces = emptyList()
                isInterval = false
                splitEvery = 0
                toStart()
            }
        } else {
            advance(dt)
        }
        sinceBroadcast += dt
        if (isConnected && sinceBroadcast * 1000 >= sampleMillis) {
            sinceBroadcast = 0.0
            broadcast()
        }
    }

    private fun advance(dt: Double) {
        val r = rower
        when (workoutState) {
            WAIT_TO_BEGIN -> if (r != null) {
                workoutState = workState(pieces.firstOrNull())
                rowingState = 1
                nextStrokeAt = 0.0
            }
            WORKOUT_ROW, INTERVAL_WORK_TIME, INTERVAL_WORK_DISTANCE -> {
                elapsed += dt
                totalElapsed += dt
                rowingState = if (r != null) 1 else 0
                if (r != null) {
                    val metres = speed(r) * dt
                    distance += metres
                    totalDistance += metres
                    totalWork += metres
                    calories += caloriesPerHour(watts(r)) / 3600.0 * dt
                    if (elapsed >= nextStrokeAt) stroke(r)
                }
                progress()
            }
            INTERVAL_REST -> {
                elapsed += dt
                totalElapsed += dt
                restLeft = max(0.0, restLeft - dt)
                val p = pieces[piece]
                if (restLeft <= 0.0 && (!p.untilReady || r != null)) nextPiece()
            }
        }
    }

    private fun workState(p: Piece?): Int = when {
        !isInterval || p == null -> WORKOUT_ROW
        p.unit == UNIT_DISTANCE -> INTERVAL_WORK_DISTANCE
        else -> INTERVAL_WORK_TIME
    }

    private fun stroke(r: Rower) {
        strokes++
        strokeRateSum += r.strokeRate
        strokeState = 1
        nextStrokeAt = elapsed + 60.0 / r.strokeRate
        val v = speed(r)
        val w = watts(r)
        val cycle = 60.0 / r.strokeRate
        notify(STROKE_DATA, bytes {
            u24((elapsed * 100).toLong()); u24((distance * 10).toLong())
            u8(140); u8(80)
            u16(((cycle - 0.8) * 100).toLong()); u16((v * cycle * 100).toLong())
            u16(2000); u16(1200); u16((w * cycle * 10).toLong()); u16(strokes.toLong())
        })
        val p = pieces.getOrNull(piece)
        val projectedSeconds = if (p?.unit == UNIT_DISTANCE) elapsed + (p.amount - distance) / v else p?.amount?.div(100.0) ?: elapsed
        val projectedMetres = if (p?.unit == UNIT_TIME) distance + (p.amount / 100.0 - elapsed) * v else p?.amount?.toDouble() ?: distance
        notify(ADDITIONAL_STROKE_DATA, bytes {
            u24((elapsed * 100).toLong()); u16(w.toLong()); u16(caloriesPerHour(w).toLong()); u16(strokes.toLong())
            u24(max(0.0, projectedSeconds).toLong()); u24(max(0.0, projectedMetres).toLong())
        })
    }

    /** Splits, the end of an interval or of the whole piece. */
    private fun progress() {
        val p = pieces.getOrNull(piece) ?: return
        val done = when (p.unit) {
            UNIT_TIME -> elapsed * 100
            UNIT_DISTANCE -> distance
            else -> calories
        }
        val splitCount = if (splitEvery > 0) ceil(p.amount.toDouble() / splitEvery).toInt() else 1
        while (!isInterval && splitsDone + 1 < splitCount && done >= (splitsDone + 1) * splitEvery.toDouble()) split(p)
        if (done < p.amount) return
        split(p)
        if (piece == pieces.lastIndex) return finish()
        if (p.restSeconds > 0 || p.untilReady) {
            workoutState = INTERVAL_REST
            rowingState = 0
            restLeft = p.restSeconds.toDouble()
        } else {
            nextPiece()
        }
    }

    private fun nextPiece() {
        piece++
        if (piece > pieces.lastIndex) return finish()
        elapsed = 0.0
        distance = 0.0
        calories = 0.0
        splitStartElapsed = 0.0
        splitStartDistance = 0.0
        workoutState = workState(pieces[piece])
        rowingState = if (rower != null) 1 else 0
        nextStrokeAt = 0.0
    }

    private fun split(p: Piece) {
        splitsDone++
        val time = elapsed - splitStartElapsed
        val metres = distance - splitStartDistance
        splitStartElapsed = elapsed
        splitStartDistance = distance
        lastSplitTime = time
        lastSplitDistance = metres
        val number = if (isInterval) piece + 1 else splitsDone
        val pace = if (metres > 0) time * 500 / metres else 0.0
        val speed = if (time > 0) metres / time else 0.0
        notify(SPLIT_INTERVAL, bytes {
            u24((elapsed * 100).toLong()); u24((distance * 10).toLong())
            u24((time * 10).toLong()); u24(metres.toLong())
            u16(if (isInterval) p.restSeconds.toLong() else 0); u16(0)
            u8(if (isInterval) p.intervalType else 0); u8(number)
        })
        notify(ADDITIONAL_SPLIT_INTERVAL, bytes {
            u24((elapsed * 100).toLong()); u8(averageRate()); u8(255); u8(255)
            u16((pace * 10).toLong()); u16(calories.toLong()); u16(caloriesPerHour(2.8 * speed * speed * speed).toLong())
            u16((speed * 1000).toLong()); u16((2.8 * speed * speed * speed).toLong())
            u8(dragFactor); u8(number); u8(0)
        })
    }

    private fun finish() {
        workoutState = WORKOUT_END
        rowingState = 0
        val now = LocalDateTime.now()
        val pace = if (totalWork > 0) totalElapsed * 500 / totalWork else 0.0
        notify(END_OF_WORKOUT, bytes {
            u16(((now.monthValue and 0x0F) or (now.dayOfMonth shl 4) or ((now.year - 2000) shl 9)).toLong())
            u16((now.minute or (now.hour shl 8)).toLong())
            u24((totalElapsed * 100).toLong()); u24((totalDistance * 10).toLong())
            u8(averageRate()); u8(0); u8(0); u8(0); u8(0); u8(dragFactor); u8(0)
            u8(workoutType); u16((pace * 10).toLong())
        })
    }

    /** General Status and the two Additional Status notifications. */
    private fun broadcast() {
        val r = rower?.takeIf { rowingState == 1 }
        val p = pieces.getOrNull(piece)
        val averagePace = if (distance > 0) elapsed * 500 / distance else 0.0
        notify(GENERAL_STATUS, bytes {
            u24((elapsed * 100).toLong()); u24((distance * 10).toLong())
            u8(workoutType); u8(p?.intervalType ?: 255); u8(workoutState); u8(rowingState); u8(strokeState)
            u24(totalWork.toLong()); u24(p?.amount ?: 0); u8(p?.unit ?: 0); u8(dragFactor)
        })
        notify(ADDITIONAL_STATUS_1, bytes {
            u24((elapsed * 100).toLong()); u16(((r?.let { speed(it) } ?: 0.0) * 1000).toLong()); u8(r?.strokeRate ?: 0); u8(255)
            u16(((r?.paceSecondsPer500m ?: 0.0) * 100).toLong()); u16((averagePace * 100).toLong())
            u16(0); u24((restLeft * 100).toLong()); u8(0)
        })
        val averageWatts = if (averagePace > 0) 2.8 * Math.pow(500 / averagePace, 3.0) else 0.0
        val splitPace = if (lastSplitDistance > 0) lastSplitTime * 500 / lastSplitDistance else averagePace
        notify(ADDITIONAL_STATUS_2, bytes {
            u24((elapsed * 100).toLong()); u8(piece); u16(averageWatts.toLong()); u16(calories.toLong())
            u16((splitPace * 100).toLong()); u16(averageWatts.toLong()); u16(caloriesPerHour(averageWatts).toLong())
            u24((lastSplitTime * 10).toLong()); u24(lastSplitDistance.toLong())
        })
        strokeState = 0
    }

    private fun averageRate(): Int = if (strokes > 0) (strokeRateSum / strokes).toInt() else 0

    private fun speed(r: Rower): Double = 500.0 / r.paceSecondsPer500m

    private fun watts(r: Rower): Double = 2.8 * Math.pow(speed(r), 3.0)

    /** Concept2's calorie rate: four times the work rate in kcal, plus 300 kcal/h. */
    private fun caloriesPerHour(watts: Double): Double = watts * 4 * 0.8604 + 300

    // ── Bytes ─────────────────────────────────────────────────────────────────

    /** Little-endian notification layouts. */
    private class Bytes {
        val out = ArrayList<Byte>()
        fun u8(v: Int) { out.add((v and 0xFF).toByte()) }
        fun u16(v: Long) { for (i in 0 until 2) out.add((v shr (8 * i) and 0xFF).toByte()) }
        fun u24(v: Long) { for (i in 0 until 3) out.add((v shr (8 * i) and 0xFF).toByte()) }
    }

    private fun bytes(build: Bytes.() -> Unit): ByteArray = Bytes().apply(build).out.toByteArray()

    /** A big-endian value of [n] bytes at [at], or null when the data is short. */
    private fun be(d: List<Int>, at: Int, n: Int): Long? {
        if (d.size < at + n) return null
        var v = 0L
        for (i in at until at + n) v = (v shl 8) or d[i].toLong()
        return v
    }

    /** The payload of a CSAFE frame, or null when flags, stuffing or checksum are wrong. */
    private fun unframe(frame: List<Int>): List<Int>? {
        if (frame.size < 3 || frame.first() != FRAME_START || frame.last() != FRAME_END) return null
        val bytes = ArrayList<Int>()
        var escape = false
        for (v in frame.subList(1, frame.size - 1)) {
            when {
                escape -> { bytes += v xor 0xF0; escape = false }
                v == STUFF -> escape = true
                else -> bytes += v
            }
        }
        if (escape || bytes.isEmpty()) return null
        val payload = bytes.dropLast(1)
        return if (payload.fold(0) { a, b -> a xor b } == bytes.last()) payload else null
    }

    /** [payload] framed: start flag, stuffed payload and checksum, end flag. */
    private fun frame(payload: List<Int>): ByteArray {
        val out = arrayListOf(FRAME_START)
        for (v in payload + payload.fold(0) { a, b -> a xor b }) {
            if (v in 0xF0..0xF3) { out += STUFF; out += v xor 0xF0 } else out += v
        }
        out += FRAME_END
        return ByteArray(out.size) { out[it].toByte() }
    }

    companion object {
        /** A Concept2 PM5 id: CE06xxxx on the PM5's base UUID. */
        fun c2(short: Int): UUID = UUID.fromString("CE06%04X-43E5-11E4-916C-0800200C9A66".format(short))

        val CONTROL_RECEIVE: UUID = c2(0x0021)
        val CONTROL_TRANSMIT: UUID = c2(0x0022)
        val GENERAL_STATUS: UUID = c2(0x0031)
        val ADDITIONAL_STATUS_1: UUID = c2(0x0032)
        val ADDITIONAL_STATUS_2: UUID = c2(0x0033)
        val SAMPLE_RATE: UUID = c2(0x0034)
        val STROKE_DATA: UUID = c2(0x0035)
        val ADDITIONAL_STROKE_DATA: UUID = c2(0x0036)
        val SPLIT_INTERVAL: UUID = c2(0x0037)
        val ADDITIONAL_SPLIT_INTERVAL: UUID = c2(0x0038)
        val END_OF_WORKOUT: UUID = c2(0x0039)

        private const val FRAME_START = 0xF1
        private const val FRAME_END = 0xF2
        private const val STUFF = 0xF3

        private const val SETPMCFG = 0x76
        private const val GETPMCFG = 0x7E
        private const val GETPMDATA = 0x7F

        private const val SET_WORKOUT_TYPE = 0x01
        private const val SET_WORKOUT_DURATION = 0x03
        private const val SET_REST_DURATION = 0x04
        private const val SET_SPLIT_DURATION = 0x05
        private const val SET_TARGET_PACE = 0x06
        private const val SET_SCREEN_STATE = 0x13
        private const val CONFIGURE_WORKOUT = 0x14
        private const val SET_INTERVAL_TYPE = 0x17
        private const val SET_INTERVAL_NUMBER = 0x18
        private const val SET_TIME_AND_DATE = 0x22
        private const val GET_SCREEN_STATE_STATUS = 0x86

        private const val SCREEN_TYPE_WORKOUT = 0x01
        private const val SCREEN_PREPARE_TO_ROW = 0x01
        private const val SCREEN_TERMINATE = 0x02

        private const val VERDICT_OK = 0
        private const val VERDICT_REJECT = 1
        private const val VERDICT_BAD = 2
        private const val MACHINE_READY = 1
        private const val MACHINE_IN_USE = 5
        private const val MACHINE_FINISHED = 7

        private const val JUST_ROW = 1
        private const val VARIABLE_INTERVAL = 8
        private const val VARIABLE_UNDEFINED_REST = 9
        private val FIXED_TYPES = setOf(3, 5, 10)
        private val WORKOUT_TYPES = setOf(1, 3, 5, 6, 7, 8, 9, 10, 12)

        private const val INTERVAL_TIME = 0
        private const val INTERVAL_TIME_REST_UNDEFINED = 3
        private const val INTERVAL_DISTANCE_REST_UNDEFINED = 4

        private const val UNIT_TIME = 0x00
        private const val UNIT_CALORIES = 0x40
        private const val UNIT_DISTANCE = 0x80

        private const val WAIT_TO_BEGIN = 0
        private const val WORKOUT_ROW = 1
        private const val INTERVAL_REST = 3
        private const val INTERVAL_WORK_TIME = 4
        private const val INTERVAL_WORK_DISTANCE = 5
        private const val WORKOUT_END = 10
        private const val TERMINATE = 11
        private const val WORKOUT_LOGGED = 12

        private const val MAX_REST_SECONDS = 595
        private const val MAX_INTERVALS = 50

        /** How long Terminate shows before the monitor is back at WaitToBegin. */
        private const val TERMINATE_SECONDS = 1.2

        /** Time from a frame's last byte to the first piece of its answer. */
        private const val REPLY_MILLIS = 15L
    }
}
