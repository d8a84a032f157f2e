package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.Role
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.ui.shared.AppDropdownMenu
import app.zenmerex.android.ui.shared.AppInsertionRow
import app.zenmerex.android.ui.shared.AppTheme
import java.util.UUID

/** Row that opens a dropdown of candidate series; dimmed when there are no candidates. */
@Composable
private fun AddToSeries(candidates: List<SeriesSummary>, enabled: Boolean, onPick: (UUID) -> Unit) {
    var open by remember { mutableStateOf(false) }
    // Opening needs both the enabled flag and at least one candidate.
    val usable = enabled && candidates.isNotEmpty()
    // The Box anchors the dropdown to the row's top-left corner.
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // Dimming follows only an empty candidate list; when enabled is false but candidates
        // exist, the row stays at full opacity yet ignores taps.
        AppInsertionRow(
            title = "Add to a series",
            modifier = Modifier
                .fillMaxWidth()
                .alpha(if (candidates.isEmpty()) AppTheme.Control.disabledOpacity else 1f)
                .clickable(enabled = usable, role = Role.Button) { open = true }
        )
        AppDropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            for (s in candidates) {
                // The menu closes before onPick runs, so picking a series always dismisses it.
                ClubMenuItem(s.name) { open = false; onPick(s.id) }
            }
        }
    }
}

/** Finds the series with the given id, or null when none matches. */
fun seriesSummary(id: UUID, series: List<SeriesSummary>): SeriesSummary? =
    series.firstOrNull { it.id == id }
