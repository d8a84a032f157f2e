/*
 * Renders a finished session as one scrolling column: a live device header, the summary card,
 * averaged metrics, and, when splits exist, a split table with a toggle for rest rows. Each of the
 * four flows is read once near the top, and the rest-visibility flag is the only state this screen
 * owns.
 */
package app.zenmerex.android.ui.history

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.zenmerex.android.ui.shared.AppPress
import app.zenmerex.android.ui.shared.appPress
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import kotlinx.coroutines.flow.StateFlow

/** Post-session detail: summary metric cells, the full split table, and a live PM5 header. */
@Composable
fun SessionDetailView(
    summaryFlow: StateFlow<SessionSummary>,
    splitsFlow: StateFlow<List<Split>>,
    live: StateFlow<LiveMetrics>,
    connection: StateFlow<String>,
) {
    // Collection follows the lifecycle, so updates stop while the screen is not at least started.
    val summary by summaryFlow.collectAsStateWithLifecycle()
    val splits by splitsFlow.collectAsStateWithLifecycle()
    // Starts true; remember keeps the flag across recompositions but not across configuration
    // changes.
    var showRests by remember { mutableStateOf(true) }
    // Rebuilt on every recomposition from the current splits and flag; only the table and its row
    // count use this list.
    val rows = splits.map { it.withoutRests(showRests) }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding =
            PaddingValues(horizontal = AppTheme.Spacing.s, vertical = AppTheme.Spacing.l),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The spacer sits inside the item, so it adds to the 14dp list spacing under the header.
        item { LiveDeviceHeader(live, connection); Spacer(Modifier.height(AppTheme.Spacing.s)) }
        item { SummaryCard(summary) }
        item {
            // Averages come from the full split list, so toggling rests never changes these
            // figures.
            SummaryMetricsCard(
                avgWatts = splits.avgWatts,
                avgSPM = splits.avgSPM,
                avgHR = splits.avgHR,
                restWatts = splits.restOnly().avgWatts,
                avgDPS = splits.avgDPS,
                avgCalPerHour = splits.avgCalPerHour,
            )
        }
        // With no splits, the summary and metric cards still show but the table is omitted.
        if (splits.isNotEmpty()) {
            item {
                // File name is formatExportDate(date) plus " split times.csv", or "Workout split
                // times.csv" when the date is null.
                SplitsHeader(rows.size, showRests, onToggleRests = { showRests = !showRests }) {
                    (summary.date?.let(::formatExportDate) ?: "Workout") + " split times.csv"
                }
            }
            item {
                // Computed from all splits, so this stays true while rest rows are hidden.
                SplitsCard(summary, rows, showRests, splits.any { it.kind == SEGMENT_REST })
            }
        }
        if (summary.standardPace) {
            item { StandardPaceNote() }
        }
    }
}

/** Summary-card gaps: rows 44 packed, 19 between. */
private val SessionDetailView = AppRhythmGaps(interItem = 19.sdp, intraItem = 44.sdp)
