package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.ui.shared.appBandedList
import java.time.Instant
import java.util.UUID

// Loads a club's series and workouts, lists the live and archived series,
// and hosts the archive and create flows.
@Composable
fun ClubSeriesListView(
    clubId: UUID,
    clubName: String,
    modifier: Modifier = Modifier,
    clubColour: String? = null,
    client: SyncClient? = null,
    onChanged: suspend () -> Unit = {},
    onOpenSeries: (SeriesSummary, List<ClubWorkoutItem>) -> Unit = { _, _ -> },
    creating: Boolean = false,
    onCreatingChange: (Boolean) -> Unit = {},
    previewSeries: List<SeriesSummary>? = null,
    previewWorkouts: List<ClubWorkoutItem>? = null,
    timeZone: String? = null,
    now: Instant = Instant.now(),
) {
    val runner = rememberAdminRunner()
    val schedule = remember(timeZone) { ClubSchedule.of(clubId, timeZone) }
    val all = remember(clubId) { mutableStateOf<List<SeriesSummary>>(emptyList()) }
    val workouts = remember(clubId) { mutableStateOf<List<ClubWorkoutItem>>(emptyList()) }
    val loaded = remember(clubId) { mutableStateOf(false) }
    val reloads = remember { mutableStateOf(0) }
    val archiving = remember { mutableStateOf<SeriesSummary?>(null) }

    // Runs again when the club changes or when reload bumps the counter, refetching both lists.
    LaunchedEffect(clubId, reloads.value) {
        // With no client nothing loads and loaded stays false, so the empty-state text never
        // shows.
        val api = client ?: return@LaunchedEffect
        if (previewSeries != null) return@LaunchedEffect // preview shows the injected list directly
        // A failed fetch leaves an empty list rather than an error; each fetch is caught on its
        // own, so one failing still keeps the other.
        all.value =
            try {
                api.fetchClubSeries(clubId, includeArchived = true)
            } catch (_: Throwable) {
                emptyList()
            }
        workouts.value =
            try {
                api.fetchClubWorkouts(clubId)
            } catch (_: Throwable) {
                emptyList()
            }
        // Set only after both fetches finish, so "No series yet." cannot flash before the first
        // load.
        loaded.value = true
    }
    // Remembered so the same lambda is handed to every run; it only bumps the counter that
    // restarts the effect above.
    val reload =
        remember { suspend { reloads.value += 1 } }
    // Preview lists, when given, replace whatever was fetched.
    val seriesAll = previewSeries ?: all.value
    val live = seriesAll.filter { !it.archived }
    val fetchedWorkouts = previewWorkouts ?: workouts.value
    val archived = archivedSeries(seriesAll, fetchedWorkouts)
    LazyColumn(modifier = modifier.appBandedList()) {
        item {
            BrandedPageHeader(
                clubName = clubName,
                title = "Series",
                subtitle = if (live.isEmpty()) {
                    "None yet"
                } else {
                    "${live.size} series"
                },
            )
        }
        // Rows are keyed by series id, so ids must be unique across the live and archived items in
        // this column.
        items(live, key = { it.id }) { summary ->
            BrandedSeriesRow(
                series = summary,
                workoutCount = fetchedWorkouts.count { it.workout.seriesId == summary.id },
                last = fetchedWorkouts.filter { it.workout.seriesId == summary.id }
                    .maxByOrNull { it.workout.date }?.workout?.date,
                schedule = schedule,
                now = now,
                onOpen = { onOpenSeries(summary, fetchedWorkouts) },
                onArchive = { archiving.value = summary },
            )
        }
        // Shown only outside preview, after a load has finished and found no live series.
        if (previewSeries == null && live.isEmpty() && loaded.value) {
            item {
                Text(
                    text = "No series yet.",
                    color = LocalZenmerexColors.current.muted,
                    modifier = Modifier.padding(16.dp),
                )
            }
        }
        // Archived series follow the live ones and can be restored.
        if (archived.isNotEmpty()) {
            item {
                AdaptiveGroupsSectionHeader(
                    label = "Archived",
                    isOpen = false,
                    badge = null,
                    onToggle = { },
                )
            }
            items(archived, key = { it.id }) { summary ->
                BrandedSeriesRow(
                    series = summary,
                    workoutCount = fetchedWorkouts.count { it.workout.seriesId == summary.id },
                    last = fetchedWorkouts.filter { it.workout.seriesId == summary.id }
                        .maxByOrNull { it.workout.date }?.workout?.date,
                    schedule = schedule,
                    now = now,
                    onOpen = { onOpenSeries(summary, fetchedWorkouts) },
                    onArchive = null,
                    onRestore = {
                        runner.run(clubId, reload = reload, onChanged = onChanged) {
                            // A missing client makes the run fail with a message instead of doing
                            // nothing.
                            client?.setClubSeriesArchived(summary.id, false)
                                ?: error(app.zenmerex.android.ui.shared.AdminHosted.EDGE_NOT_WIRED_MESSAGE)
                        }
                    },
                )
            }
        }
    }
    // The alert stays up while a series is pending; confirming starts the archive and clears it
    // straight away.
    archiving.value?.let { summary ->
        ClubAlert(
            title = "Archive ${summary.name}?",
            message = "It leaves the club page. Restore brings it back.",
            confirmLabel = "Archive",
            onDismiss = { archiving.value = null },
            onConfirm = {
                val home = clubId
                runner.run(home, reload = reload, onChanged = onChanged) {
                    client?.setClubSeriesArchived(summary.id, true)
                        ?: error(app.zenmerex.android.ui.shared.AdminHosted.EDGE_NOT_WIRED_MESSAGE)
                }
                archiving.value = null
            },
        )
    }
    if (creating) {
        NewSeriesSheet(
            clubId = clubId,
            onDismiss = { onCreatingChange(false) },
            onSaved = { summary ->
                onCreatingChange(false)
                reloads.value += 1
                onOpenSeries(summary, fetchedWorkouts)
            },
            client = client,
        )
    }
    AdminRunnerChrome(runner = runner, message = clubName)
}
