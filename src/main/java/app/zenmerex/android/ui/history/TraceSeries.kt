package app.zenmerex.android.ui.history

import app.zenmerex.android.domain.ChartDomain
import app.zenmerex.android.ui.shared.AppTheme
import kotlin.math.abs
import kotlin.math.floor
import kotlin.ranges.ClosedFloatingPointRange

/**
 * Every main-work sample of the loaded session for one metric: the [t] / [v] value pairs, split into [runs],
 * with a [working] flag per sample.
 */
data class TraceSeries(
    val kind: ChartKind,
    val t: DoubleArrayList,
    val v: DoubleArrayList,
    val runs: List<IntRange>,
    val working: List<Boolean>,
    /** Indices of every working sample. */
    val workingIndices: List<Int>,
) {
    val isEmpty: Boolean get() = t.size == 0

    /**
     * The metric's own y-extent: the working samples that fall in the [window], falling back to all working
     * samples and then to every sample when fewer than two are found.
     */
    fun domain(window: ClosedFloatingPointRange<Double>): List<Double> {
        // Samples are taken only from the working set, and all samples are used only if fewer than
        // two working samples exist.
        var inWindow = workingIndices.filter { t[it] in window }.map { v[it] }
        if (inWindow.size < 2) inWindow = workingIndices.map { v[it] }
        if (inWindow.size < 2) inWindow = v.toList()
        return ChartDomain.y(trimmed(inWindow), kind.invertsY, ChartDomain.Padding.OfSpan(AppTheme.Chart.sessionDomainPad))
    }

    /** Index of the sample whose clock is nearest [time], or null for an empty series. */
    fun nearest(time: Double): Int? {
        if (t.size == 0) return null
        var lo = 0
        var hi = t.size - 1
        // Lower-bound search, which assumes t ascending. It ends at the first sample at or after
        // time, or at the last sample.
        while (lo < hi) {
            val mid = (lo + hi) / 2
            if (t[mid] < time) lo = mid + 1 else hi = mid
        }
        // Steps back only when the earlier sample is strictly closer, so ties keep the later one.
        // For example, t = 0,2,4 with time 2.9 lands on 4, then steps back to 2.
        if (lo > 0 && abs(t[lo - 1] - time) < abs(t[lo] - time)) lo -= 1
        return lo
    }

    /** Mean of the samples inside [window], or 0 when there are none. */
    fun mean(window: ClosedFloatingPointRange<Double>): Double {
        var sum = 0.0
        var n = 0
        for (i in 0 until t.size) {
            if (t[i] in window) {
                sum += v[i]
                n += 1
            }
        }
        return if (n > 0) sum / n else 0.0
    }

    /** The samples of [run] the path actually walks: the run narrowed to [window] plus its neighbours, one each
     *  side, so the line still reaches the edge of the plot. */
    fun visible(run: IntRange, window: ClosedFloatingPointRange<Double>): IntRange {
        var lo = run.first
        var hi = run.last + 1
        // Also assumes t ascending within the run.
        while (lo < hi && t[lo] < window.start) lo++
        while (hi > lo && t[hi - 1] > window.endInclusive) hi--
        if (lo > run.first) lo -= 1
        if (hi < run.last + 1) hi += 1
        return lo until hi
    }

    companion object {
        // Drops the [share] lowest and highest values so outliers do not set the domain; short lists pass through.
        fun trimmed(values: List<Double>, share: Double = AppTheme.Chart.domainTrim): List<Double> {
            // Below 20 values the list is returned unsorted and untrimmed.
            if (values.size < 20) return values
            val sorted = values.sorted()
            // For example, 100 values with share 0.05 gives cut 5, which keeps the middle 90.
            val cut = floor(sorted.size * share).toInt()
            return sorted.subList(cut, sorted.size - cut)
        }
    }
}
