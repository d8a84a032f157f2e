package app.zenmerex.android.ui.history

import app.zenmerex.android.ui.shared.AppTheme
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * Axis tick marks for the history charts.
 */
object ChartTicks {

    /**
     * "Nice" ticks: tries 1/2/2.5/5 steps over three powers of ten and keeps the one whose mark
     * count is closest to [desired]. With [format], marks whose labels collide are dropped.
     */
    fun y(domain: List<Double>, desired: Int = 3, format: ((Double) -> String)? = null): List<Double> {
        val lo = min(domain[0], domain[1])
        val hi = max(domain[0], domain[1])
        // This guard comes before log10, because a zero span or desired ≤ 0 would make the log
        // non-finite.
        if (hi <= lo || desired <= 0) return emptyList()
        // E.g. domain 18..32 with desired 3: log10(14/3) ≈ 0.67, base 0, so steps 0.1 to 50 are
        // tried, and step 5 wins with marks 20, 25 and 30.
        val base = floor(log10((hi - lo) / desired))
        var best: Double? = null
        var bestMiss = Int.MAX_VALUE
        for (exp in (base - 1).toInt()..(base + 1).toInt()) {
            for (mantissa in listOf(1.0, 2.0, 2.5, 5.0)) {
                val step = mantissa * 10.0.pow(exp)
                if (step <= 0) continue
                val miss = abs(marks(lo, hi, step).size - desired)
                // Strict < means a tie keeps the finer step, since it was tried first.
                if (miss < bestMiss) {
                    bestMiss = miss
                    best = step
                }
            }
        }
        val step = best ?: return emptyList()
        if (format == null) return marks(lo, hi, step)
        val seen = HashSet<String>()
        // HashSet.add returns false for a label already seen, so only the first mark with each
        // label is kept.
        return marks(lo, hi, step).filter { seen.add(format(it)) } // drop labels that collide
    }

    /**
     * The Y-axis ladder per chart kind: fixed step ladders for pace, HR and power; label-deduped
     * nice ticks for stroke rate.
     */
    fun y(domain: List<Double>, kind: ChartKind): List<Double> = when (kind) {
        ChartKind.Pace -> stepped(domain, listOf(1.0, 2.0, 3.0, 5.0, 10.0, 15.0, 20.0, 30.0))
        ChartKind.HR -> stepped(domain, listOf(2.0, 5.0, 10.0, 20.0, 25.0, 50.0))
        ChartKind.Power -> stepped(domain, listOf(5.0, 10.0, 20.0, 25.0, 50.0, 100.0))
        ChartKind.SR -> y(domain, 3, kind::format)
    }

    /**
     * Walks [steps] finest first: the first step giving at most 5 marks wins, unless it gives
     * fewer than 3 and a finer step came before, in which case that finer step's marks win.
     * If no step gets down to 5 marks, the last one tried is used. Empty on a flat domain.
     */
    private fun stepped(domain: List<Double>, steps: List<Double>): List<Double> {
        val lo = min(domain[0], domain[1])
        val hi = max(domain[0], domain[1])
        if (hi <= lo) return emptyList()
        var previous: List<Double>? = null
        for (step in steps) {
            val marks = marks(lo, hi, step)
            if (marks.size <= 5) {
                val prev = previous
                // This prev held more than 5 marks, yet it is still preferred over a step giving
                // fewer than 3.
                if (marks.size < 3 && prev != null) return prev
                return marks
            }
            previous = marks
        }
        return previous ?: emptyList()
    }

    /** Marks at `step` within [lo, hi], capped at 64. */
    private fun marks(lo: Double, hi: Double, step: Double): List<Double> {
        val out = ArrayList<Double>()
        // This is the first multiple of step at or above lo; e.g. lo 18 with step 5 gives 20.
        var v = ceil(lo / step) * step
        // The tolerance keeps hi when repeated addition lands just past it, and the cap bounds
        // very fine steps.
        while (v <= hi + step * 1e-9 && out.size < 64) {
            out.add(if (abs(v) < step * 1e-9) 0.0 else v) // snap floating-point drift near zero to 0
            v += step
        }
        return out
    }

    /**
     * Time-axis tick marks. With a [rep] the marks lie on an [AppTheme.Chart.zoomTickStep] grid
     * from the rep's start and always include its end; only marks inside [window] are kept.
     * Without a [rep] a clock-step ladder is used, capped at 16 marks.
     */
    fun x(
        window: ClosedFloatingPointRange<Double>,
        rep: ClosedFloatingPointRange<Double>?,
        desired: Int = 4,
    ): List<Double> {
        if (rep != null) {
            val out = ArrayList<Double>()
            var t = rep.start
            // The loop stops half a step early so no grid mark sits right beside the rep's end,
            // which is added next.
            while (t < rep.endInclusive - AppTheme.Chart.zoomTickStep / 2) {
                out.add(t)
                t += AppTheme.Chart.zoomTickStep
            }
            out.add(rep.endInclusive)
            return out.filter { it in window }
        }
        val span = window.endInclusive - window.start
        if (span <= 0 || desired <= 1) return emptyList()
        // E.g. a 600 s span with desired 4 gives raw 150, so the step is 300 s.
        val step = clockStep(span / desired)
        val out = ArrayList<Double>()
        var v = ceil(window.start / step) * step
        while (v <= window.endInclusive && out.size < 16) {
            out.add(v)
            v += step
        }
        return out
    }

    /** Smallest round step (seconds) covering [raw], or the largest one. */
    private fun clockStep(raw: Double): Double =
        listOf(5.0, 10.0, 15.0, 30.0, 60.0, 120.0, 300.0, 600.0, 900.0, 1800.0, 3600.0, 7200.0)
            .firstOrNull { it >= raw } ?: 7200.0
}
