package app.zenmerex.android.ui.comparison

import app.zenmerex.android.domain.ChartDomain
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * The chart's model + domain math as pure data. Pure: no Compose, no drawing, so it is
 * unit-testable.
 *
 * [x] is the chart's X, one value per row. Y values are `Double`, null = break.
 *
 * The Y axis is SETTLED-tail only: the first [settleIndex] rows are the ramp and are left out of
 * the axis — the path is still drawn whole, only its axis excludes the ramp.
 */
class PieceChartGeometry(
    val x: List<Double>,
    val lines: List<PieceLine>,
    /** First row included in the Y AXIS. Default 0. The path is still drawn whole. */
    val settleIndex: Int = 0,
    /** Inverts the primary Y domain. */
    val invertY: Boolean = false,
) {
    private companion object {
        // Y-axis domain padding as a fraction of the value span.
        const val COMPARE_DOMAIN_PAD = 0.1

        const val MAX_TICKS = 24
    }

    /** Whether any primary line is an average. */
    val hasAverage: Boolean get() = lines.any { it.isAverage && !it.secondary }

    /** The Y-domain settled tail: every PRIMARY line past the ramp (secondary lines have their
     *  own axis). Null entries are gaps. */
    private val settled: List<Double?> get() =
        lines
            .filter { !it.secondary }
            .flatMap { line -> line.values.mapIndexed { i, v -> v.takeIf { i >= settleIndex } } }

    /** The primary Y-axis domain from the settled tail. */
    val domain: List<Double> by lazy {
        ChartDomain.ySettled(settled.filterNotNull(), 0, invertY, COMPARE_DOMAIN_PAD)
    }

    /** Secondary axis `[lo, hi]` from secondary lines' own settled tail. Null when there's no
     *  secondary value to scale or the resulting domain is degenerate. */
    val secondaryDomain: List<Double>? by lazy {
        val sec = lines.filter { it.secondary }
        if (sec.isEmpty()) return@lazy null
        val secVals = sec.flatMap { line -> line.values.mapIndexed { i, v -> v.takeIf { i >= settleIndex } } }
        if (secVals.all { it == null }) return@lazy null
        ChartDomain.ySettled(secVals.filterNotNull(), 0, false, COMPARE_DOMAIN_PAD)
            .takeIf { it.size == 2 && it[1] != it[0] }
    }

    /** A run of CONSECUTIVE defined rows for one line — the rendering unit. */
    class Run(val points: List<Pair<Double, Double>>, val line: PieceLine)

    /** Defined rows grouped by maximal runs of consecutive non-null values; rows past the end of
     *  [x] are dropped, and runs shorter than two points are skipped. */
    val runs: List<Run> by lazy {
        val out = mutableListOf<Run>()
        for (line in lines) {
            var current = mutableListOf<Pair<Double, Double>>()
            fun flush() {
                // A lone defined point between gaps forms no run and is not drawn.
                if (current.size >= 2) out.add(Run(current, line))
                // A new list is assigned rather than cleared, because the flushed Run keeps a
                // reference to the old one.
                current = mutableListOf()
            }
            for ((i, raw) in line.values.withIndex()) {
                // Values beyond the last X row have no X to pair with.
                if (i >= x.size) break
                // Secondary values are rescaled onto the primary domain; with no usable secondary
                // axis they map to null, so the whole secondary line yields no runs.
                val v = raw?.let { if (line.secondary) mapSecondary(it) else it }
                if (v != null) {
                    current.add(x[i] to v)
                } else {
                    flush()
                }
            }
            flush()
        }
        out
    }

    /** Number of distinct runs (a null gap splits a line). */
    val runCount: Int get() = runs.size

    /** True when there's at least one run to draw. */
    val drawsChart: Boolean get() = runs.isNotEmpty()

    /** Map a secondary-axis value onto the primary [domain] via the secondary span. Null when
     *  there's no usable secondary axis. */
    private fun mapSecondary(v: Double): Double? {
        val sd = secondaryDomain ?: return null
        // Either order of the secondary pair is accepted; the primary domain's own order is kept,
        // so its direction carries over to mapped values.
        val secLo = minOf(sd[0], sd[1])
        val secHi = maxOf(sd[0], sd[1])
        if (secHi <= secLo) return null // degenerate — caller drops the dot
        // Example: secondary [10, 20], primary [0, 100], v = 15 gives frac 0.5 and returns 50.
        val frac = (v - secLo) / (secHi - secLo)
        return domain[0] + (domain[1] - domain[0]) * frac
    }

    /** Inverse of [mapSecondary]: the secondary-axis value at [primary]. Null when there's no
     *  secondary axis or the primary domain has zero span. */
    fun secondaryValueAt(primary: Double): Double? {
        val sd = secondaryDomain ?: return null
        val span = domain[1] - domain[0]
        // Guards the division below.
        if (span == 0.0) return null
        val secLo = minOf(sd[0], sd[1])
        val secHi = maxOf(sd[0], sd[1])
        val frac = (primary - domain[0]) / span
        return secLo + frac * (secHi - secLo)
    }

    /** Row whose X is nearest [value]. First-wins forward scan, so an EXACT tie maps to the
     *  lower index. */
    fun nearestIndex(value: Double): Int {
        var best = 0
        var bestD = Double.MAX_VALUE
        for ((i, xv) in x.withIndex()) {
            val d = abs(xv - value)
            if (d < bestD) {
                bestD = d
                best = i
            }
        }
        return best
    }

    /** The row a pixel [pixelX] lands on, by linear X position. Null when there are no rows. */
    fun indexAt(pixelX: Float, plotLeftPx: Float, canvasWidthPx: Float): Int? {
        // With no rows nearestIndex would still return 0.
        if (x.isEmpty()) return null
        // At least 1 px, so a plot width of zero or less cannot divide by zero.
        val span = maxOf(1f, canvasWidthPx - plotLeftPx)
        // Pixels left or right of the plot clamp to the first or last row.
        val frac = ((pixelX - plotLeftPx) / span).coerceIn(0f, 1f).toDouble()
        return nearestIndex(x.first() + frac * (x.last() - x.first()))
    }

    /** Markables at [index]: each of the first two lines with a defined Y at that row, with its
     *  `isFaster`. Never a marker on a null gap. */
    fun markables(index: Int): List<Pair<Double, Boolean>> =
        lines.take(2).mapNotNull { ln -> ln.values.getOrNull(index)?.let { it to ln.isFaster } }

    /** Y-axis tick values. Empty when the domain is degenerate or would need too many ticks. */
    fun ticks(count: Int): List<Double> {
        if (domain.size != 2) return emptyList()
        // Ordering lo and hi makes ticks independent of invertY.
        val lo = minOf(domain[0], domain[1])
        val hi = maxOf(domain[0], domain[1])
        if (!(hi > lo && count >= 1)) return emptyList()
        val roughStep = (hi - lo) / count
        val power = floor(log10(roughStep))
        val error = roughStep / 10.0.pow(power)
        // Nice-number step: 1, 2, 5 or 10 times a power of ten.
        val factor = when {
            // Each threshold is the geometric mean of neighbouring steps. Example: lo 0, hi 37,
            // count 5 gives rough step 7.4, above sqrt(50), so step 10 and ticks 0, 10, 20, 30.
            error >= sqrt(50.0) -> 10.0
            error >= sqrt(10.0) -> 5.0
            error >= sqrt(2.0) -> 2.0
            else -> 1.0
        }
        return (10.0.pow(power) * factor)
            .takeIf { it > 0 && abs(it) <= Double.MAX_VALUE }
            ?.let { step ->
                val first = ceil(lo / step).toLong()
                val last = floor(hi / step).toLong()
                // At most MAX_TICKS + 1 ticks; more gives an empty list.
                if (last >= first && last - first <= MAX_TICKS.toLong()) {
                    (first..last).map { it.toDouble() * step }
                } else {
                    emptyList()
                }
            } ?: emptyList()
    }
}
