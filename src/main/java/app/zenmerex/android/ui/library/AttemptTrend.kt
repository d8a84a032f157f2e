package app.zenmerex.android.ui.library

/**
 * The attempt-over-attempt trend: the points that can be plotted, how many attempts were left out of
 * the line, and which point is the best.
 *
 * - Attempts with nothing to plot are not drawn; they are counted in [unplotted] and named in the
 *   spoken summary.
 * - The best point is chosen only among points that are neither an older version nor partial: the
 *   highest value when [higherIsBetter], otherwise the lowest.
 * - With fewer than two points there is no line to draw, so [drawsChart] is false.
 *
 * @property points the plottable attempts, chronological.
 * @property unplotted attempts left out of the line.
 * @property higherIsBetter whether a larger value is the better one.
 * @property showsDateAxis whether the chart shows a date axis.
 */
class AttemptTrend(
    val points: List<TrendPoint>,
    val unplotted: Int = 0,
    val higherIsBetter: Boolean,
    val noun: String,
    val tickUnit: Double? = null,
    val showsDateAxis: Boolean = true,
) {
    /** A line needs at least two points. */
    val drawsChart: Boolean get() = points.size >= 2

    val plottedCount: Int get() = points.size
    val unplottedCount: Int get() = unplotted

    /**
     * Null when no point is eligible. On a tie maxByOrNull and minByOrNull keep the first, so the
     * earliest of equal points wins. Computed once, on first use.
     */
    val bestIndex: Int? by lazy {
        points.indices
            .filter { !points[it].isOlderVersion && !points[it].isPartial }
            .let { eligible ->
                if (higherIsBetter) eligible.maxByOrNull { points[it].value }
                else eligible.minByOrNull { points[it].value }
            }
    }

    /** The id of the best point, or null when no point is eligible. */
    val bestSessionId: String? get() = bestIndex?.let { points[it].id }

    /**
     * The trend as one spoken sentence, formatting values with the caller's formatter.
     */
    fun axisSummary(format: (Double) -> String): String {
        // An empty trend yields an empty string rather than a sentence with no values.
        if (points.isEmpty()) return ""
        val parts = mutableListOf(
            "${points.size} $noun, oldest to newest",
            "from ${format(points.first().value)}",
            "to ${format(points.last().value)}",
        )
        // Best is named only when some point is neither older-version nor partial.
        bestIndex?.let { parts += "best ${format(points[it].value)}" }
        if (unplotted > 0) parts += "$unplotted with nothing to plot"
        // E.g. 3 points 120, 118, 115 lower-better, noun "attempts", 1 unplotted: "3 attempts,
        // oldest to newest, from 120, to 115, best 115, 1 with nothing to plot".
        return parts.joinToString(", ")
    }
}
