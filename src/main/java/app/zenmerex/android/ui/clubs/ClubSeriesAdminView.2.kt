package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.bandHeader
import app.zenmerex.android.ui.shared.bandedPlainRow
import app.zenmerex.android.ui.shared.bandedRow
import java.util.UUID

@Composable
fun ClubSeriesListView(
    client: SyncClient?,
    clubId: UUID,
    clubName: String,
    refreshKey: Int,
    onOpenSeries: (SeriesSummary, List<ClubWorkoutItem>) -> Unit,
    onChanged: suspend () -> Unit,
    onClose: () -> Unit,
    onOpenArchivedSeries: (SeriesSummary) -> Unit = {},
    /** Preview rows shown instead of the live fetch. */
    previewSeries: List<SeriesSummary>? = null,
    /** Preview club workouts shown instead of the live fetch. */
    previewWorkouts: List<ClubWorkoutItem>? = null,
    /** Whether to show the embedded bottom bar. */
    showBottomBar: Boolean = true,
) {
    var fetched by remember { mutableStateOf<List<SeriesSummary>>(emptyList()) }
    // Club workouts, fetched alongside the live series.
    var workouts by remember { mutableStateOf<List<ClubWorkoutItem>>(emptyList()) }
    // "now" used to split the series into groups.
    val now = BrandingPreviewGate.pinnedNow()
    // A non-null value opens the archive confirmation dialog for that series.
    var archiving by remember { mutableStateOf<SeriesSummary?>(null) }
    var loaded by remember { mutableStateOf(false) }
    var reloads by remember { mutableStateOf(0) }
    val runner = rememberAdminRunner()

    // The club's recurring-rule schedule.
    val schedule by produceClubSchedule(client, clubId)

    val archived = rememberArchivedSeries(client)

    // Both lists are replaced inside the runner's guard. Loaded and reloads advance after it.
    suspend fun reload() {
        if (client == null) return
        runner.guard {
            // Archived series are dropped here because they appear in their own band below, from
            // rememberArchivedSeries.
            fetched = client.loadSeries(clubId).filter { !it.archived }
            workouts = client.loadClubWorkouts(clubId)
        }
        loaded = true
        reloads += 1
    }

    // On success the local list reloads first, and only then is the parent told through onChanged.
    fun archive(id: UUID, archived: Boolean) {
        if (client == null) return
        runner.run(
            work = { client.setSeriesArchived(clubId, id, archived) },
            onSuccess = {
                reload()
                onChanged()
            },
        )
    }

    // Runs again whenever the client, club or refreshKey changes, so bumping refreshKey forces a
    // fresh fetch.
    LaunchedEffect(client, clubId, refreshKey) { reload() }

    // Shown series: the preview set when given, else the live fetch.
    val shown = previewSeries ?: fetched
    // Workouts to display: the preview workouts when given, else the live fetch.
    val shownWorkouts = previewWorkouts ?: workouts

    ClubSurf(
        seriesLink = null,
        showBottomBar = showBottomBar,
        feed = {
            LazyColumn {
                // Header: club name caption above the page title.
                bandedPlainRow(key = "head", first = false) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        AppText(clubName, style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold), color = AppTheme.Palette.textSecondary)
                        AppText("Manage series", style = AppTheme.Typography.pageTitle)
                    }
                }

                // Groups appear in enum declaration order. A group with no rows gets no band
                // header at all.
                SeriesGroup.entries.forEach { group ->
                    val rows = shown.filter { SeriesGroup.of(it, now) == group }
                    if (rows.isEmpty()) return@forEach
                    // Section band with the row count as subtitle.
                    bandHeader(key = "band-${group.name}", title = group.title, subtitle = rows.size.toString())
                    rows.forEachIndexed { i, s ->
                        bandedRow(key = "series-${s.id}", first = i == 0) {
                            // Opening a series hands over the displayed workouts, which are the
                            // preview set when one is given.
                            SeriesListRow(
                                s = s,
                                group = group,
                                schedule = schedule,
                                onOpen = { onOpenSeries(s, shownWorkouts) },
                                onArchive = { archiving = s },
                            )
                        }
                    }
                }

                // The empty message waits until a fetch has finished or preview rows are given, so
                // "No series yet" never flashes before the first load completes. Without a client,
                // loaded stays false and it never shows.
                if (shown.isEmpty() && (loaded || previewSeries != null)) {
                    bandedPlainRow(
                        key = "empty", first = false,
                    ) {
                        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            AppText("No series yet.", style = AppTheme.Typography.bodyMedium)
                            AppText("Series are the shared library of cue shapes.", style = AppTheme.Typography.caption)
                        }
                    }
                }

                // Archived series band at the end.
                if (archived.isNotEmpty()) {
                    bandHeader(key = "band-archived", title = "Archived", subtitle = archived.size.toString())
                    // Each archived row gets reload, so restoring a series brings it back into the
                    // live groups above.
                    archived.forEachIndexed { i, series ->
                        bandedRow(key = "archived-${series.id}", first = i == 0) { archivedSeriesRow(client, runner, clubId, { reload() }, onChanged, series) }
                    }
                }
            }
        },
    )

    // Archive confirmation
    archiving?.let { s ->
        AlertDialog(
            onDismissRequest = { archiving = null },
            confirmButton = {
                TextButton(onClick = {
                    archiving = null
                    archive(s.id, true)
                }) { AppText("Archive") }
            },
            dismissButton = { TextButton(onClick = { archiving = null }) { AppText("Cancel") } },
            title = { AppText("Archive series?") },
            text = { AppText("You can restore it later from Archived series.") },
        )
    }
}
