package app.zenmerex.android.ui.history

import app.zenmerex.android.domain.Session
import app.zenmerex.android.domain.SessionSummary
import app.zenmerex.android.domain.SessionSummaryMetrics
import app.zenmerex.android.domain.Split

/**
 * Only the two indices reach onSelect.
 */
private fun splitSelected(onSelect: (Int, Int) -> Unit, i: Int, split: Split, j: Int) =
    onSelect(i, j)

// The session's summary figure for the chart kind; without one, the mean of the trace values.
private fun headlineAverage(
    kind: ChartKind,
    session: Session,
    splits: List<Split>,
    series: TraceSeries?,
): Double {
    val metric =
        when (kind) {
            ChartKind.Pace ->
                SessionSummaryMetrics.avgPaceWorkOnly(session, splits).takeIf { it > 0 }
            ChartKind.Power -> SessionSummary.avgPower(session)?.toDouble()
            ChartKind.HR -> SessionSummary.avgHR(session)?.toDouble()
            ChartKind.SR -> SessionSummaryMetrics.avgSpm(splits)?.toDouble()
        }
    if (metric != null) return metric
    // Returns 0.0 here so that an empty trace is never divided by a zero count.
    if (series == null || series.isEmpty) return 0.0
    val values = series.v.toList()
    return values.sum() / values.size
}
