package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.ButtonSize
import app.zenmerex.android.ui.shared.ButtonVariant
import java.util.UUID

@Composable
private fun archivedSeriesRow(
    client: SyncClient,
    runner: AdminRunner,
    clubId: UUID,
    reload: (Unit) -> Unit,
    onChanged: (Unit) -> Unit,
    a: ArchivedSeries
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = AppTheme.Control.menuRowMin)
            .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.sm),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline)
        ) {
            AppText(
                a.name,
                typographyStyle = AppTheme.Typography.body.copy(fontWeight = FontWeight.Bold),
                color = AppTheme.Palette.textSecondary
            )
            AppText(
                "${a.workoutCount} workout${if (a.workoutCount == 1) "" else "s"}",
                typographyStyle = AppTheme.Typography.footnote,
                color = AppTheme.Palette.textTertiary
            )
        }
        AppButton(
            title = "Restore",
            onClick = {
                clubSeriesListViewArchive(client, runner, clubId, reload, onChanged, a.id, false)
            },
            variant = ButtonVariant.Secondary,
            size = ButtonSize.Small,
            enabled = !runner.busy
        )
    }
}

// Closes the archive confirmation and archives the chosen series.
private fun confirmArchive(
    s: SeriesSummary,
    archiving: MutableState<SeriesSummary?>,
    client: SyncClient,
    runner: AdminRunner,
    clubId: UUID,
    reload: (Unit) -> Unit,
    onChanged: (Unit) -> Unit
) {
    archiving.value = null
    clubSeriesListViewArchive(client, runner, clubId, reload, onChanged, s.id, true)
}

// Leaves create mode, triggers a reload and opens the newly created series.
private fun onSeriesCreated(
    onCreatingChange: (Boolean) -> Unit,
    onOpenSeries: (SeriesSummary, List<ClubWorkoutItem>) -> Unit,
    shownWorkouts: List<ClubWorkoutItem>,
    reloads: MutableState<Int>,
    created: SeriesSummary
) {
    onCreatingChange(false)
    // Bumping the counter asks for a reload, since only its change matters.
    reloads.value = reloads.value + 1
    onOpenSeries(created, shownWorkouts)
}

/** Aggregate club workouts' embedded, archived placements into per-series archived rows. */
fun archivedSeries(
    summaries: List<SeriesSummary>,
    workouts: List<ClubWorkoutItem>
): List<ArchivedSeries> {
    // Group archived placements by series id, keeping the first placement's name and the count;
    // two archived placements of one series count as 2.
    val counts = workouts
        .flatMap { it.series.orEmpty() }
        .filter { it.archived }
        .groupBy { it.seriesId }
        .mapValues { (_, ps) -> ps.first().seriesName to ps.size }

    val fromSummaries = summaries
        .filter { it.archived }
        .map { s ->
            ArchivedSeries(
                id = s.id,
                name = s.name,
                workoutCount = counts[s.id]?.second ?: s.placeCount ?: s.workoutCount
            )
        }
    val knownIds = fromSummaries.map { it.id }.toSet()
    // Series that have archived placements but no archived summary still get a row. They follow
    // the summary rows.
    val placementOnly = counts.filterKeys { it !in knownIds }.map { (id, nv) ->
        ArchivedSeries(id, nv.first, nv.second)
    }
    return fromSummaries + placementOnly
}
