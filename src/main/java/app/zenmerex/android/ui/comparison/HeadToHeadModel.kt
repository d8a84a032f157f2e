package app.zenmerex.android.ui.comparison

import app.zenmerex.android.domain.DistanceDisplay
import app.zenmerex.android.domain.LiveFormat
import app.zenmerex.android.domain.PaceMath
import app.zenmerex.android.domain.Rounding
import app.zenmerex.android.sync.Piece
import app.zenmerex.android.sync.PieceHeadToHead
import app.zenmerex.android.sync.PieceSeries
import java.util.Locale
import kotlin.math.abs

/**
 * The chart lines, the readout and the lead derived from one answer, given the
 * display toggles. Sides A and B read from [answer]; nothing here re-orders them.
 */
class HeadToHeadModel(
    val answer: PieceHeadToHead,
    val primary: HeadToHeadPrimary = HeadToHeadPrimary.Watts,
    val average: Boolean = true,
    val pane: HeadToHeadPane = HeadToHeadPane.None,
) {
    /** Time pieces are compared by distance. */
    val comparesByDistance: Boolean get() = answer.shape.metric == "time"

    /** Which pane toggles to offer: only those some series carries. */
    val availablePanes: List<HeadToHeadPane>
        get() = buildList {
            add(HeadToHeadPane.None)
            // A pane is offered when either side has at least one value; series of only nulls
            // don't count.
            if (answer.a.hr.any { it != null } || answer.b.hr.any { it != null }) add(HeadToHeadPane.Hr)
            if (answer.a.spm.any { it != null } || answer.b.spm.any { it != null }) add(HeadToHeadPane.Spm)
        }

    /**
     * A crown other than "a" or "b" marks neither side faster.
     */
    private val aFaster: Boolean get() = answer.crown == "a"
    private val bFaster: Boolean get() = answer.crown == "b"

    /**
     * The curves drawn in the primary chart: the per-stroke A and B curves, plus the
     * A and B running averages when [average] is on, plus A and B heart rate in the
     * Hr pane.
     */
    val primaryLines: List<PieceLine>
        get() {
            val perStroke = { s: PieceSeries -> if (primary == HeadToHeadPrimary.Pace) s.pace else s.watts }
            val soFar = { s: PieceSeries -> if (primary == HeadToHeadPrimary.Pace) s.avgPace else s.avgWatts }
            val lines = mutableListOf(
                PieceLine(perStroke(answer.a), aFaster, isAverage = false),
                PieceLine(perStroke(answer.b), bFaster, isAverage = false),
            )
            if (average) {
                lines += PieceLine(soFar(answer.a), aFaster, isAverage = true)
                lines += PieceLine(soFar(answer.b), bFaster, isAverage = true)
            }
            if (pane == HeadToHeadPane.Hr) {
                lines += PieceLine(answer.a.hr, aFaster, isAverage = false, secondary = true)
                lines += PieceLine(answer.b.hr, bFaster, isAverage = false, secondary = true)
            }
            return lines
        }

    /** How many lines the primary chart draws. */
    val primaryLineCount: Int get() = primaryLines.size

    /** The spm or hr pane's two curves. */
    fun paneLines(which: HeadToHeadPane): List<PieceLine> {
        // Every pane except Hr, None included, yields spm.
        val values = { s: PieceSeries -> if (which == HeadToHeadPane.Hr) s.hr else s.spm }
        return listOf(
            PieceLine(values(answer.a), aFaster, isAverage = true),
            PieceLine(values(answer.b), bFaster, isAverage = true),
        )
    }

    // --- The readout ---------------------------------------------------------

    private fun at(series: List<Double?>, i: Int): Double? = series.getOrNull(i)

    /**
     * How side A stands against side B at index [i] — "this piece N s ahead",
     * "N s behind", "level" on a distance axis, metres otherwise — and whether A
     * leads. Null when the index is off the chart or a pace is missing.
     */
    fun lead(i: Int): Pair<String, Boolean>? {
        val x = answer.x.getOrNull(i) ?: return null
        // Only positive paces pass, which keeps the divisions in the time branch away from zero.
        val mine = at(answer.a.avgPace, i)?.takeIf { it > 0 } ?: return null
        val theirs = at(answer.b.avgPace, i)?.takeIf { it > 0 } ?: return null
        return if (answer.axis == "distance") {
            // Pace is seconds per 500 m, so x/500 × pace is the time to reach x metres. At 1000 m
            // with paces 120 and 122: 240 − 244 = −4, "this piece 4.0 s ahead".
            val gap = x / 500 * mine - x / 500 * theirs  // minus → mine ahead
            when {
                // Below 0.05 s the one-decimal figure would print 0.0, so it reads level; level
                // never counts as A leading.
                abs(gap) < 0.05 -> "level" to false
                gap < 0 -> "this piece ${"%.1f".format(Locale.ROOT, -gap)} s ahead" to true
                else -> "${"%.1f".format(Locale.ROOT, gap)} s behind" to false
            }
        } else {
            // On a time axis 500·x/pace is the metres covered in x seconds. At 240 s with paces
            // 120 and 122: 1000 − 983.6 = 16.4, "this piece 16 m ahead".
            val gap = 500 * x / mine - 500 * x / theirs  // plus → mine ahead
            when {
                // Below 0.5 m the gap would round to 0 m, so it reads level.
                abs(gap) < 0.5 -> "level" to false
                gap > 0 -> "this piece ${Rounding.halfAwayFromZeroToInt(gap)} m ahead" to true
                else -> "${Rounding.halfAwayFromZeroToInt(-gap)} m behind" to false
            }
        }
    }

    /**
     * The readout's columns at index [i]: the primary figure and its "so far"
     * average, then spm and, when the answer has heart rate, hr — each with both
     * sides' values and the delta, mine − theirs.
     */
    fun readoutColumns(i: Int): List<ReadoutColumn> {
        val mine = answer.a
        val theirs = answer.b
        val integer = { v: Double -> Rounding.halfAwayFromZeroToInt(v).toString() }
        val signed = { v: Double -> "%+d".format(Locale.ROOT, Rounding.halfAwayFromZeroToInt(v)) }
        val pace = { v: Double -> PaceMath.formatTenths(v) }
        val paceDelta = { v: Double -> "%+.1f".format(Locale.ROOT, v) }
        val cols = mutableListOf<ReadoutColumn>()
        if (primary == HeadToHeadPrimary.Pace) {
            cols += column("/500", at(mine.pace, i), at(theirs.pace, i), pace, paceDelta)
            cols += column("so far", at(mine.avgPace, i), at(theirs.avgPace, i), pace, paceDelta)
        } else {
            cols += column("Watts", at(mine.watts, i), at(theirs.watts, i), integer, signed)
            cols += column("so far", at(mine.avgWatts, i), at(theirs.avgWatts, i), integer, signed)
        }
        cols += column("spm", at(mine.spm, i), at(theirs.spm, i), integer, signed)
        // The heart-rate column follows the answer's hasHr flag, not the values themselves.
        if (answer.hasHr) cols += column("♥", at(mine.hr, i), at(theirs.hr, i), integer, signed)
        return cols
    }

    private fun column(
        name: String,
        mine: Double?,
        theirs: Double?,
        fmt: (Double) -> String,
        dfmt: (Double) -> String,
    ) = ReadoutColumn(
        name = name,
        mine = mine?.let(fmt) ?: "—",
        theirs = theirs?.let(fmt) ?: "—",
        delta = if (mine != null && theirs != null) dfmt(mine - theirs) else "—",
    )

    /** The piece's distance when comparing by distance, otherwise its duration. */
    fun figure(piece: Piece): String =
        if (comparesByDistance) DistanceDisplay.string(piece.distanceM) else LiveFormat.hms(piece.durationS)
}
