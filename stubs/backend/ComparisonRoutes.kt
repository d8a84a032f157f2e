// A replacement of the app's backend for local runs and tests: the comparison endpoints (shapes,
// head-to-head, records, power profile, a session's new bests and pieces), all computed on
// request from the account's uploaded sessions. A piece is a work interval of an interval
// session, or the whole session otherwise; it has a shape when its distance is a round 100 m or its
// time a round 10 s.
package app.zenmerex.stubs.backend

import app.zenmerex.android.domain.DistanceDisplay
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.PowerMath
import app.zenmerex.android.domain.PowerProfileWindow
import app.zenmerex.android.domain.RecordingLap
import app.zenmerex.android.sync.Piece
import app.zenmerex.android.sync.PieceClass
import app.zenmerex.android.sync.PieceHeadToHead
import app.zenmerex.android.sync.PiecePart
import app.zenmerex.android.sync.PieceSeries
import app.zenmerex.android.sync.PieceShape
import app.zenmerex.android.sync.PowerProfile
import app.zenmerex.android.sync.RecordBoardRow
import app.zenmerex.android.sync.RecordDetail
import app.zenmerex.android.sync.RecordEffort
import app.zenmerex.android.sync.SessionBests
import app.zenmerex.android.sync.ShapeDetail
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.roundToInt
import kotlin.math.sqrt

fun comparisonRoutes(routes: Routes, state: BackendState) {
    routes.add("GET", "/v1/shapes") { call ->
        Reply.json(shapesOf(rowedPieces(state, call.me.id)).map { it.shape })
    }

    routes.add("GET", "/v1/shapes/{key}") { call ->
        val shape = shapesOf(rowedPieces(state, call.me.id)).firstOrNull { it.shape.key == call.params["key"] }
            ?: throw Refusal(Reply.detail(404, "No such benchmark."))
        Reply.json(ShapeDetail(shape.shape, shape.classes, shape.pieces.map { it.piece }))
    }

    routes.add("GET", "/v1/head-to-head") { call ->
        val pieces = rowedPieces(state, call.me.id)
        val a = pieces.firstOrNull { it.id == call.query["a"] } ?: throw Refusal(Reply.detail(404, "Piece not found."))
        val b = pieces.firstOrNull { it.id == call.query["b"] } ?: throw Refusal(Reply.detail(404, "Piece not found."))
        if (a.id == b.id) throw Refusal(Reply.detail(422, "That is the same piece twice — pick another one to compare."))
        if (a.shapeKey != b.shapeKey) {
            throw Refusal(Reply.detail(422, "A ${a.label} on the ${a.erg.label} and a ${b.label} on the ${b.erg.label} aren't the same piece."))
        }
        val shape = shapesOf(pieces).firstOrNull { it.shape.key == a.shapeKey }?.shape ?: shapeOf(a, listOf(a, b))
        Reply.json(headToHead(shape, a, b))
    }

    routes.add("GET", "/v1/records") { call ->
        val sessions = mySessions(state, call.me.id)
        Reply.json(recordKinds(sessions).map { record -> record.row(effortsAt(record, sessions)) })
    }

    routes.add("GET", "/v1/records/{key}") { call ->
        val sessions = mySessions(state, call.me.id)
        val record = recordKinds(sessions).firstOrNull { it.key == call.params["key"] }
            ?: throw Refusal(Reply.detail(404, "No such record."))
        val efforts = effortsAt(record, sessions)
        Reply.json(RecordDetail(record.row(efforts), efforts))
    }

    routes.add("GET", "/v1/power-profile") { call ->
        val erg = ErgType.fromRaw(call.query["erg"]) ?: ErgType.Rower
        val window = PowerProfileWindow.fromRaw(call.query["window"]) ?: PowerProfileWindow.All
        Reply.json(powerProfile(call.me, mySessions(state, call.me.id), erg, window))
    }

    routes.add("GET", "/v1/sessions/{id}/bests") { call ->
        val sessions = mySessions(state, call.me.id)
        val session = sessions.firstOrNull { it.held.upload.id == call.uuid("id") }
            ?: throw Refusal(Reply.detail(404, "Session not found."))
        val earlier = sessions.filter { it.erg == session.erg && it.held.upload.startedAt < session.held.upload.startedAt }
        val bests = PROFILE_SECONDS.mapNotNull { seconds ->
            val mine = session.bestWatts(seconds) ?: return@mapNotNull null
            val previous = earlier.mapNotNull { it.bestWatts(seconds) }.maxOrNull()
            if (previous != null && previous >= mine) null else SessionBests.Best(seconds, round1(mine), previous?.let(::round1))
        }
        Reply.json(SessionBests(session.erg.raw, bests))
    }

    routes.add("GET", "/v1/sessions/{id}/pieces") { call ->
        val sessions = mySessions(state, call.me.id)
        val session = sessions.firstOrNull { it.held.upload.id == call.uuid("id") }
            ?: throw Refusal(Reply.detail(404, "Session not found."))
        // Each piece with the number of pieces of its shape the account has rowed in all.
        val all = sessions.flatMap(::piecesOf)
        Reply.json(piecesOf(session).map { p -> p.piece.copy(shapeReps = all.count { it.shapeKey == p.shapeKey }) })
    }
}

// ── Sessions as the comparisons read them ─────────────────────────────────────

/** An uploaded session with its erg and its recording as a per-second timeline from the start. */
private class RowedSession(val held: HeldSession, val erg: ErgType) {
    private val samples = held.upload.recording.samples

    /** Sample times in seconds from the start, with an origin at 0 s and 0 m. */
    val t: List<Int> = listOf(0) + samples.t

    /** Running distance at each of [t]. */
    val distance: List<Double> = listOf(0.0) + samples.distance.take(samples.t.size)

    val hasSamples: Boolean get() = samples.t.isNotEmpty() && samples.distance.size >= samples.t.size

    fun watts(i: Int): Int? = samples.watts.getOrNull(i - 1)?.takeIf { it > 0 }
    fun pace(i: Int): Double? = samples.pace.getOrNull(i - 1)?.takeIf { it > 0 }
    fun spm(i: Int): Int? = samples.strokeRate.getOrNull(i - 1)?.takeIf { it > 0 }
    fun hr(i: Int): Int? = samples.hr.getOrNull(i - 1)?.takeIf { it > 0 }

    /** Running distance at [second] from the start (the last sample at or before it). */
    fun distanceAt(second: Double): Double = t.indices.lastOrNull { t[it] <= second }?.let { distance[it] } ?: 0.0

    private val bests = HashMap<Int, Double?>()

    /** The best average power over any [seconds] of the session, from its per-second power. */
    fun bestWatts(seconds: Int): Double? = bests.getOrPut(seconds) {
        if (!hasSamples) return@getOrPut null
        val end = t.last()
        if (end < seconds) return@getOrPut null
        // Power per second, each sample holding until the next one.
        val perSecond = DoubleArray(end + 1)
        var j = 1
        for (s in 1..end) {
            while (j + 1 < t.size && t[j + 1] <= s) j++
            perSecond[s] = (watts(j) ?: 0).toDouble()
        }
        var sum = (1..seconds).sumOf { perSecond[it] }
        var best = sum
        for (s in seconds + 1..end) {
            sum += perSecond[s] - perSecond[s - seconds]
            if (sum > best) best = sum
        }
        (best / seconds).takeIf { it > 0 }
    }
}

private fun mySessions(state: BackendState, owner: Int): List<RowedSession> =
    state.sessions.values.filter { it.owner == owner }
        .map { held -> RowedSession(held, ergOfSession(state, held)) }
        .sortedBy { it.held.upload.startedAt }

/** The erg of a session: its template's, else the machine type the recording carries, else the rower. */
private fun ergOfSession(state: BackendState, held: HeldSession): ErgType =
    held.upload.templateId?.let { state.templates[it] }?.takeIf { it.owner == held.owner }?.ergType
        ?: held.upload.recording.machineType?.let { ErgType.fromMachineType(it) }
        ?: ErgType.Rower

// ── Pieces and shapes ─────────────────────────────────────────────────────────

/** One rowed piece: where it sits in its session and what it covered. */
private class RowedPiece(
    val session: RowedSession,
    val index: Int,
    val startS: Double,
    val durationS: Double,
    val distanceM: Double,
    val metric: String,
    val value: Int,
    val position: Int,
    val setSize: Int,
    val restBeforeS: Double,
    val lap: RecordingLap?,
) {
    val id: String get() = "${session.held.upload.id}.$index"
    val erg: ErgType get() = session.erg
    val shapeKey: String get() = "${erg.raw}:${if (metric == "distance") "d" else "t"}$value"
    val label: String get() = shapeLabel(metric, value)
    val classKey: String get() = "$shapeKey/" + if (setSize == 1) "single" else "${setSize}x-r${restBeforeS.roundToInt()}"
    val pace: Double? get() = if (distanceM > 0) durationS / distanceM * 500 else null

    /** The sample indices inside the piece (after its start, up to its end). */
    val window: List<Int> by lazy {
        session.t.indices.filter { it > 0 && session.t[it] > startS && session.t[it] <= startS + durationS + 0.5 }
    }
    val hasStrokes: Boolean get() = session.hasSamples && window.isNotEmpty()
    private val startDistance: Double by lazy { session.distanceAt(startS) }

    fun progressAt(i: Int): Double = session.distance[i] - startDistance
    fun elapsedAt(i: Int): Double = session.t[i] - startS

    val spm: Int? get() = lap?.sr?.takeIf { it > 0 } ?: window.mapNotNull(session::spm).takeIf { it.isNotEmpty() }?.average()?.roundToInt()
    val hr: Int? get() = lap?.hr?.takeIf { it > 0 } ?: window.mapNotNull(session::hr).takeIf { it.isNotEmpty() }?.average()?.roundToInt()

    /** Faster than [other] at the same shape: less time over a distance, more metres in a time. */
    fun beats(other: RowedPiece): Boolean =
        if (metric == "distance") durationS < other.durationS else distanceM > other.distanceM

    val piece: Piece
        get() = Piece(
            id = id,
            sessionId = session.held.upload.id.toString(),
            startedAt = session.held.upload.startedAt.plusMillis((startS * 1000).toLong()),
            timezone = session.held.upload.timezone,
            classKey = classKey,
            position = position,
            setSize = setSize,
            restBeforeS = restBeforeS,
            role = "main",
            distanceM = distanceM,
            durationS = durationS,
            pace = pace,
            watts = PowerMath.avgWattsFromSplit(durationS, distanceM),
            spm = spm,
            hr = hr,
            hasStrokes = hasStrokes,
            context = if (setSize == 1) (session.held.upload.templateTitleSnapshot ?: "on its own") else "rep $position of $setSize",
        )
}

/** The pieces of every session of [owner] that have a shape. */
private fun rowedPieces(state: BackendState, owner: Int): List<RowedPiece> =
    mySessions(state, owner).flatMap(::piecesOf)

private fun piecesOf(session: RowedSession): List<RowedPiece> {
    val upload = session.held.upload
    val laps = upload.recording.laps
    val work = laps.filter { it.isWork }
    // Splits of one continuous piece are laps too; only a session with rests is a set of reps.
    val isSet = work.size > 1 && laps.any { it.kind == RecordingLap.REST }
    if (!isSet) {
        // The piece's own time and distance are its work laps'; the session's run on through any free row after it.
        val duration = work.sumOf { it.durationS }.takeIf { it > 0 }
            ?: upload.elapsedSeconds.takeIf { it > 0 } ?: session.t.last().toDouble()
        val distance = work.sumOf { it.distanceM }.takeIf { it > 0 } ?: upload.distanceMeters
        val (metric, value) = shapeOfEffort(distance, duration) ?: return emptyList()
        return listOf(RowedPiece(session, 0, 0.0, duration, distance, metric, value, 1, 1, 0.0, null))
    }
    return work.mapIndexedNotNull { n, lap ->
        val (metric, value) = shapeOfEffort(lap.distanceM, lap.durationS) ?: return@mapIndexedNotNull null
        val rest = laps.lastOrNull { it.kind == RecordingLap.REST && it.splitAt <= lap.t + 0.01 }
            ?.takeIf { n > 0 }?.durationS ?: 0.0
        RowedPiece(session, n + 1, lap.t, lap.durationS, lap.distanceM, metric, value, n + 1, work.size, rest, lap)
    }
}

/** A round distance (a whole 100 m) or a round time (a whole 10 s) makes a shape; a distance wins a tie. */
private fun shapeOfEffort(distanceM: Double, durationS: Double): Pair<String, Int>? {
    val metres = (distanceM / 100).roundToInt() * 100
    if (metres >= 100 && abs(distanceM - metres) <= 0.5) return "distance" to metres
    val seconds = (durationS / 10).roundToInt() * 10
    if (seconds >= 10 && abs(durationS - seconds) <= 0.05) return "time" to seconds
    return null
}

private fun shapeLabel(metric: String, value: Int): String = when {
    metric == "distance" -> DistanceDisplay.string(value)
    value < 120 -> "$value s"
    value % 60 == 0 -> "${value / 60} min"
    else -> "${value / 60}:${"%02d".format(value % 60)}"
}

private class ShapeGroup(val shape: PieceShape, val classes: List<PieceClass>, val pieces: List<RowedPiece>)

/** Shapes rowed at least twice, most rowed first; pieces best first. */
private fun shapesOf(pieces: List<RowedPiece>): List<ShapeGroup> =
    pieces.groupBy { it.shapeKey }.values
        .filter { it.size >= 2 }
        .map { group ->
            val ordered = group.sortedWith { x, y -> if (x.beats(y)) -1 else if (y.beats(x)) 1 else 0 }
            ShapeGroup(shapeOf(group.first(), ordered), classesOf(ordered), ordered)
        }
        .sortedWith(compareByDescending<ShapeGroup> { it.shape.reps }.thenBy { it.shape.value })

private fun shapeOf(any: RowedPiece, ordered: List<RowedPiece>): PieceShape = PieceShape(
    key = any.shapeKey,
    metric = any.metric,
    value = any.value,
    label = any.label,
    ergType = any.erg.raw,
    reps = ordered.size,
    sessions = ordered.map { it.session.held.upload.id }.distinct().size,
    classes = classesOf(ordered),
    latestPace = ordered.maxByOrNull { it.piece.startedAt ?: Instant.MIN }?.pace,
    bestId = ordered.firstOrNull()?.id,
)

private fun classesOf(pieces: List<RowedPiece>): List<PieceClass> =
    pieces.groupBy { it.classKey }.map { (key, group) ->
        val first = group.first()
        PieceClass(
            key = key,
            setSize = first.setSize,
            restBeforeS = first.restBeforeS.roundToInt(),
            label = if (first.setSize == 1) "On its own" else "${first.setSize} × ${first.label}, ${first.restBeforeS.roundToInt()} s rest",
            reps = group.size,
            sessions = group.map { it.session.held.upload.id }.distinct().size,
            crownable = group.size >= 2,
        )
    }

// ── Head to head ──────────────────────────────────────────────────────────────

private fun headToHead(shape: PieceShape, a: RowedPiece, b: RowedPiece): PieceHeadToHead {
    val byDistance = a.metric == "distance"
    val shared = a.hasStrokes && b.hasStrokes
    val step = if (byDistance) (if (a.value <= 5000) 10 else 50) else (if (a.value <= 600) 1 else 5)
    val x = if (shared) (step..a.value step step).map { it.toDouble() } else emptyList()
    val crown = when {
        a.beats(b) -> "a"
        b.beats(a) -> "b"
        else -> null
    }
    val seriesA = seriesOf(a, x, byDistance)
    val seriesB = seriesOf(b, x, byDistance)
    return PieceHeadToHead(
        shape = shape,
        axis = if (byDistance) "distance" else "time",
        x = x,
        interpolation = "step",
        settleIndex = x.indexOfFirst { if (byDistance) it >= 25 else it >= 5 }.coerceAtLeast(0),
        sameClass = a.classKey == b.classKey,
        crown = crown,
        parts = if (shared) partsOf(a, b, byDistance) else null,
        totalIsDistance = !byDistance,
        hasHr = (seriesA.hr + seriesB.hr).any { it != null },
        a = seriesA,
        b = seriesB,
    )
}

/** The sample index at which [piece] first reaches [x] metres (or seconds). */
private fun indexAt(piece: RowedPiece, x: Double, byDistance: Boolean): Int? =
    piece.window.firstOrNull { (if (byDistance) piece.progressAt(it) else piece.elapsedAt(it)) >= x - 1e-6 }
        ?: piece.window.lastOrNull()

private fun seriesOf(piece: RowedPiece, x: List<Double>, byDistance: Boolean): PieceSeries {
    val s = piece.session
    val at = x.map { indexAt(piece, it, byDistance) }
    val avgPace = at.map { i ->
        i?.let { val d = piece.progressAt(it); if (d > 0) piece.elapsedAt(it) / d * 500 else null }
    }
    return PieceSeries(
        piece = piece.piece,
        pace = at.map { i -> i?.let(s::pace) },
        watts = at.map { i -> i?.let(s::watts)?.toDouble() },
        spm = at.map { i -> i?.let(s::spm)?.toDouble() },
        hr = at.map { i -> i?.let(s::hr)?.toDouble() },
        avgPace = avgPace,
        avgWatts = avgPace.map { p -> p?.let { PowerMath.exactWattsFromPace500(it) }?.takeIf { it > 0 } },
        strokeStatus = if (piece.hasStrokes) "ok" else "none",
    )
}

/** Four equal parts of the shape, each side's averages over the part and its running total at the end of it. */
private fun partsOf(a: RowedPiece, b: RowedPiece, byDistance: Boolean): List<PiecePart> {
    class Side(val pace: Double?, val watts: Int?, val spm: Int?, val hr: Int?, val total: Double?)
    fun side(piece: RowedPiece, from: Double, to: Double): Side {
        val i0 = if (from <= 0) null else indexAt(piece, from, byDistance)
        val i1 = indexAt(piece, to, byDistance) ?: return Side(null, null, null, null, null)
        val t0 = i0?.let(piece::elapsedAt) ?: 0.0
        val d0 = i0?.let(piece::progressAt) ?: 0.0
        val time = piece.elapsedAt(i1) - t0
        val metres = piece.progressAt(i1) - d0
        val inside = piece.window.filter { it > (i0 ?: 0) && it <= i1 }
        val pace = if (metres > 0) time / metres * 500 else null
        return Side(
            pace = pace,
            watts = pace?.let { PowerMath.avgWattsFromPace500(it) },
            spm = inside.mapNotNull(piece.session::spm).takeIf { it.isNotEmpty() }?.average()?.roundToInt(),
            hr = inside.mapNotNull(piece.session::hr).takeIf { it.isNotEmpty() }?.average()?.roundToInt(),
            total = if (byDistance) piece.elapsedAt(i1) else piece.progressAt(i1),
        )
    }
    val value = a.value.toDouble()
    return (1..4).map { k ->
        val from = value * (k - 1) / 4
        val to = value * k / 4
        val sa = side(a, from, to)
        val sb = side(b, from, to)
        PiecePart(
            boundary = to,
            aPace = sa.pace, bPace = sb.pace,
            aWatts = sa.watts, bWatts = sb.watts,
            aSpm = sa.spm, bSpm = sb.spm,
            aHr = sa.hr, bHr = sb.hr,
            aTotal = sa.total, bTotal = sb.total,
        )
    }
}

// ── Records ───────────────────────────────────────────────────────────────────

private val RECORD_DISTANCES = listOf(500, 1000, 2000, 5000, 6000, 10000, 21097, 42195)
private val RECORD_TIMES = listOf(60, 240, 1800, 3600)

private class RecordKind(val erg: ErgType, val metric: String, val target: Int) {
    val key: String get() = "${erg.raw}-$target${if (metric == "distance") "m" else "s"}"
    val label: String
        get() = when {
            metric == "time" -> shapeLabel(metric, target)
            target == 21097 -> "Half marathon"
            target == 42195 -> "Marathon"
            else -> DistanceDisplay.string(target)
        }

    fun row(efforts: List<RecordEffort>) = RecordBoardRow(key, metric, target, label, erg.raw, efforts.firstOrNull(), efforts.size)
}

/** Every record of every erg the account has rowed. */
private fun recordKinds(sessions: List<RowedSession>): List<RecordKind> =
    ErgType.entries.filter { erg -> sessions.any { it.erg == erg } }.flatMap { erg ->
        RECORD_DISTANCES.map { RecordKind(erg, "distance", it) } + RECORD_TIMES.map { RecordKind(erg, "time", it) }
    }

/** Each session's best effort at [record], best first. */
private fun effortsAt(record: RecordKind, sessions: List<RowedSession>): List<RecordEffort> {
    val efforts = sessions.filter { it.erg == record.erg }.mapNotNull { effortIn(record, it) }
    return if (record.metric == "distance") efforts.sortedBy { it.value } else efforts.sortedByDescending { it.value }
}

/** The best stretch of [session] at [record]: the whole piece when one matches it exactly. */
private fun effortIn(record: RecordKind, session: RowedSession): RecordEffort? {
    val upload = session.held.upload
    val byDistance = record.metric == "distance"
    val piece = piecesOf(session).firstOrNull { it.metric == record.metric && it.value == record.target }
    var bestValue: Double? = null
    var bestStart = 0
    if (session.hasSamples) {
        val t = session.t
        val d = session.distance
        var j = 0
        for (i in t.indices) {
            if (byDistance) {
                if (j < i) j = i
                while (j < t.size && d[j] - d[i] < record.target) j++
                if (j == t.size) break
                val seconds = (t[j] - t[i]).toDouble()
                if (bestValue == null || seconds < bestValue) { bestValue = seconds; bestStart = i }
            } else {
                while (j + 1 < t.size && t[j + 1] - t[i] <= record.target) j++
                if (t[j] - t[i] < record.target) break
                val metres = d[j] - d[i]
                if (bestValue == null || metres > bestValue) { bestValue = metres; bestStart = i }
            }
        }
    }
    val pieceValue = piece?.let { if (byDistance) it.durationS else it.distanceM }
    val usesPiece = pieceValue != null && (bestValue == null || (if (byDistance) pieceValue <= bestValue else pieceValue >= bestValue))
    val value = (if (usesPiece) pieceValue else bestValue) ?: return null
    val seconds = if (byDistance) value else record.target.toDouble()
    val metres = if (byDistance) record.target.toDouble() else value
    val pace = if (metres > 0) seconds / metres * 500 else null
    return RecordEffort(
        id = "${record.key}.${upload.id}",
        sessionId = upload.id.toString(),
        startedAt = if (usesPiece) piece!!.piece.startedAt else upload.startedAt.plusSeconds(session.t[bestStart].toLong()),
        timezone = upload.timezone,
        value = value,
        pace = pace,
        watts = PowerMath.avgWattsFromSplit(seconds, metres),
        source = if (usesPiece) "piece" else "inside",
        sessionTitle = upload.templateTitleSnapshot,
        cold = if (usesPiece) piece!!.startS <= 0.0 else bestStart == 0,
        pieceId = if (usesPiece) piece!!.id else null,
    )
}

// ── Power profile ─────────────────────────────────────────────────────────────

private val PROFILE_SECONDS = listOf(5, 10, 15, 30, 60, 120, 180, 240, 300, 600, 1200, 1800, 2400, 3600)

private fun powerProfile(account: Account, all: List<RowedSession>, erg: ErgType, window: PowerProfileWindow): PowerProfile {
    val now = Instant.now()
    val since = when (window) {
        PowerProfileWindow.Sixty -> now.minus(60, ChronoUnit.DAYS)
        PowerProfileWindow.Season -> {
            // A rowing season runs from 1 May to 30 April.
            val today = LocalDate.now(ZoneOffset.UTC)
            val year = if (today.monthValue >= 5) today.year else today.year - 1
            LocalDate.of(year, 5, 1).atStartOfDay().toInstant(ZoneOffset.UTC)
        }
        PowerProfileWindow.All -> null
    }
    val sessions = all.filter { it.erg == erg && (since == null || !it.held.upload.startedAt.isBefore(since)) }
    val points = PROFILE_SECONDS.mapNotNull { seconds ->
        val best = sessions.mapNotNull { s -> s.bestWatts(seconds)?.let { it to s } }.maxByOrNull { it.first }
            ?: return@mapNotNull null
        PowerProfile.Point(seconds, round1(best.first), sourceOf(best.second))
    }
    val model = modelOf(points)
    val longest = points.lastOrNull()
    val fiveK = longest?.let { p ->
        // Paul's law from the longest best: 5 s per 500 m slower for each doubling of the distance.
        val metres = p.seconds * PowerMath.speedFromWatts(p.watts.roundToInt())
        if (metres < 1000) return@let null
        val pace = PowerMath.pace500FromWatts(p.watts.roundToInt()) + 5 * ln(5000 / metres) / ln(2.0)
        PowerProfile.FiveK(seconds = pace * 10, fromDistanceM = metres.roundToInt(), fromSeconds = p.seconds.toDouble(), source = p.source)
    }
    return PowerProfile(
        erg = erg.raw,
        window = window.raw,
        since = since,
        sessions = sessions.size,
        results = 0,
        points = points,
        model = model,
        noModelReason = if (model == null) "Row a few longer pieces — the line needs two bests of two minutes or more." else null,
        strengths = if (model == null) emptyList() else points.map { p ->
            val expected = model.at(p.seconds.toDouble())
            PowerProfile.Strength(p.seconds, p.watts, round1(expected), p.watts / expected - 1)
        },
        fiveK = fiveK,
        benchmarkSeconds = account.pb5kByErg[erg.raw],
        ergs = ErgType.entries.filter { e -> all.any { it.erg == e } }.map { it.raw },
        pendingSessions = 0,
    )
}

private fun sourceOf(session: RowedSession) = PowerProfile.Source(
    kind = "session",
    date = session.held.upload.startedAt,
    title = session.held.upload.templateTitleSnapshot ?: "Just row",
    sessionId = session.held.upload.id,
)

/** Critical power and W' from the bests of two minutes or more (work = CP·t + W'), with the peak from the shortest best. */
private fun modelOf(points: List<PowerProfile.Point>): PowerProfile.Model? {
    val long = points.filter { it.seconds >= 120 }
    if (long.size < 2) return null
    val ts = long.map { it.seconds.toDouble() }
    val ws = long.map { it.watts * it.seconds }
    val mt = ts.average()
    val mw = ws.average()
    val cp = ts.indices.sumOf { (ts[it] - mt) * (ws[it] - mw) } / ts.indices.sumOf { (ts[it] - mt) * (ts[it] - mt) }
    val wPrime = mw - cp * mt
    val pMax = points.first().watts
    if (cp <= 0 || wPrime <= 0 || pMax <= cp) return null
    val draft = PowerProfile.Model(cp, wPrime, pMax, 0.0)
    val rms = sqrt(points.map { (it.watts - draft.at(it.seconds.toDouble())).let { e -> e * e } }.average())
    val curve = PROFILE_SECONDS.map { s ->
        PowerProfile.Point(s, round1(draft.at(s.toDouble())), PowerProfile.Source(kind = "model"))
    }
    return draft.copy(rms = round1(rms), curve = curve)
}

private fun round1(value: Double): Double = (value * 10).roundToInt() / 10.0
