package app.zenmerex.android.domain

/**
 * Pure chart-domain math for the y axis.
 */
object ChartDomain {

    /**
     * Y-axis domain with edge padding: keeps the top/bottom labels off the plot's
     * own top/bottom edge. [Padding.OfValue] pads min/max directly; [Padding.OfSpan] pads by span.
     * Degenerate (flat) data still gets a visible band.
     */
    sealed class Padding {
        data class OfValue(val share: Double) : Padding()
        data class OfSpan(val share: Double) : Padding()
    }

    /**
     * Empty input falls back to min 0 and max 1. With the default 10% value padding, values 50 to
     * 100 give a domain of 45 to 110.
     */
    fun y(values: List<Double>, invertY: Boolean, padding: Padding = Padding.OfValue(0.10)): List<Double> {
        val base = values
        val minV = base.minOrNull() ?: 0.0
        val maxV = base.maxOrNull() ?: 1.0
        val (lo, paddedHi) = when (padding) {
            is Padding.OfValue -> (minV * (1 - padding.share)) to (maxV * (1 + padding.share))
            is Padding.OfSpan -> {
                val span = maxV - minV
                val pad = span * padding.share
                (minV - pad) to (maxV + pad)
            }
        }
        // A flat or inverted range still gets a band of one unit.
        val hi = if (paddedHi <= lo) lo + 1 else paddedHi
        return if (invertY) listOf(hi, lo) else listOf(lo, hi)
    }

    /**
     * Y-axis domain that settles on the points from [from] on, falling back to all points.
     */
    fun ySettled(values: List<Double>, from: Int, invertY: Boolean, pad: Double): List<Double> {
        // A negative from counts as 0. When no points remain after dropping, all points are used.
        val settled = values.drop(maxOf(0, from)).filterNotNull().ifEmpty { values.filterNotNull() }
        return y(settled, invertY, Padding.OfSpan(pad))
    }
}
