/*
 * Picks which average watts and pace to display based on the current interval's kind.
 */
@file:JvmName("LiveMetricsKt")

package app.zenmerex.android.ui.live

import app.zenmerex.android.domain.IntervalAverage
import app.zenmerex.android.domain.IntervalKind

fun displayedIntervalAverage(state: LiveSessionState, metrics: LiveMetrics): IntervalAverage {
    return when (state.currentInterval?.kind) {
        IntervalKind.Work -> IntervalAverage(
            watts = metrics.currentLapAvgWatts,
            paceSecondsPer500m = metrics.avgPaceInIntervalSecondsPer500m,
        )
        // Rest intervals read the rest-display averages, not the lap averages used for work.
        IntervalKind.Rest -> IntervalAverage(
            watts = metrics.restDisplayAvgWatts,
            paceSecondsPer500m = metrics.restDisplayAvgPaceSecondsPer500m,
        )
        // A missing current interval gives a null kind, which maps to IntervalAverage.None.
        null -> IntervalAverage.None
    }
}
