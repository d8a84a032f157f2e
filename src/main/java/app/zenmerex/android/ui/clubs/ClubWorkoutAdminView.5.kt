package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.LiveEvents
import app.zenmerex.android.sync.SeriesPlacement
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.ui.shared.appBandedList
import java.time.Instant
import java.util.UUID

/**
 * Manage section for one club workout: edit it, place it on club series and remove it from the
 * club.
 */
@Composable
fun ClubWorkoutManageSection(
    clubId: UUID,
    workout: ClubWorkoutItem,
    clubName: String,
    modifier: Modifier = Modifier,
    clubColour: String? = null,
    client: SyncClient? = null,
    onChanged: suspend () -> Unit = {},
    onRemoved: () -> Unit = {},
    previewSeries: List<SeriesSummary>? = null,
    timeZone: String? = null,
    now: Instant = Instant.now(),
    /**
     * Hands the workout to the builder for editing. `edited` is what the builder returned; it is
     * passed to the editor together with [onEditHandled].
     */
    onEdit: ((WorkoutTemplate) -> Unit)? = null,
    edited: WorkoutTemplate? = null,
    onEditHandled: () -> Unit = {},
    previewLive: LiveEvents? = null,
    head: (@Composable () -> Unit)? = null,
) {
    val runner = rememberAdminRunner()

    // Follow the workout — Grand Prix excepted.
    val live: ClubLiveAdmin = rememberClubLiveAdmin(
        clubId = clubId,
        workoutId = workout.id,
        client = if (workout.isGrandPrix) null else client,
        timeZone = timeZone,
        now = now,
        previewLive = previewLive,
    )
    val schedule = remember(timeZone) { ClubSchedule.of(clubId, timeZone) }

    // Series fetched from the club; [previewSeries] stands in for them when given.
    var fresh: ClubWorkoutItem? by remember(workout.id) { mutableStateOf(null) }
    var fetchedSeries by remember(clubId) { mutableStateOf<List<SeriesSummary>>(emptyList()) }
    var editing by remember { mutableStateOf<UUID?>(null) }
    var adding by remember { mutableStateOf<UUID?>(null) }
    var confirmsRemove by remember { mutableStateOf(false) }
    var refreshes by remember { mutableStateOf(0) }

    // The latest saved or refetched copy wins over the one passed in.
    val shown = fresh ?: workout
    val shownSeries = previewSeries ?: fetchedSeries
    val placements: List<SeriesPlacement> = shown.series.orEmpty().filter { !it.archived }
    // Archived placements still count here, so a series the workout sits on in archived form is
    // never offered again as a candidate.
    val inIds = shown.series.orEmpty().map { it.seriesId }.toSet()
    val candidates = shownSeries.filter { it.id !in inIds }
    // Standing on its own counts as one more placement. For example, two active series plus
    // onItsOwn gives 3.
    val shownCount = placements.size + if (shown.onItsOwn) 1 else 0

    LaunchedEffect(clubId) {
        // Preview series replace the fetch entirely, so nothing is requested from the client.
        if (previewSeries != null) return@LaunchedEffect
        val c = client ?: return@LaunchedEffect
        // A failed fetch leaves the series list empty, so no candidates are offered and no error
        // is shown.
        fetchedSeries = runCatching { c.fetchClubSeries(clubId) }.getOrDefault(emptyList())
    }
    LaunchedEffect(refreshes) {
        // The effect also runs on first composition with 0. Skipping it means fetches happen only
        // after a save or sheet change bumps the counter.
        if (refreshes == 0) return@LaunchedEffect
        val c = client ?: return@LaunchedEffect
        // A failed fetch, or a list that no longer holds this workout, keeps the previous override
        // rather than clearing it. The series list is only replaced when its fetch succeeds, and
        // onChanged runs either way.
        fresh = runCatching { c.fetchClubWorkouts(clubId, true) }.getOrNull()
            ?.firstOrNull { it.id == workout.id } ?: fresh
        runCatching { c.fetchClubSeries(clubId) }.getOrNull()?.let { fetchedSeries = it }
        onChanged()
    }

    val editor = rememberClubWorkoutEditor(
        clubId = clubId,
        id = workout.id,
        client = client,
        runner = runner,
        onSaved = { saved ->
            if (saved != null) fresh = saved
            refreshes++
        },
    )
    ClubWorkoutEditorTakes(editor, edited, onEditHandled)

    LazyColumn(
        modifier = modifier.appBandedList(),
    ) {

        item {
            ManageSignPanel(
                workout = shown,
                placementCount = shownCount,
                schedule = schedule,
            )
        }

        if (onEdit != null) {
            item {
                Button(
                    onClick = { onEdit(shown) },
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.primary,
                        contentColor = MaterialTheme.colorScheme.onPrimary,
                    ),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 6.dp),
                ) { Text("✎ Edit workout") }
            }
        }

        item {
            Heading("The workout")
            WorkoutBody(
                template = shown.template,
                accent = colorFromHex(shown.template.colorHex ?: clubColour),
                materialise = { it.materialised },
                perDistance = {
                    InlineLiveZones(
                        club = ClubLiveSection.Standalone(live),
                        currentCaption = null,
                        onCapture = { row ->
                            CapturedZones(row?.droppedBands ?: emptyList(), row?.isReprise ?: true)
                        },
                    )
                },
                onPickResult = { false },
            )
        }

        item { Heading("Push to") }
        item {
            ClubLiveControlRow(
                claim = live.claim,
                follow = live.follow,
                onClaim = {
                    runner.run(
                        if (shown.template.stages.size >= 2) "Claimed the live run — follow the athletes"
                        else "Claimed the live run",
                    ) { live.claim() }
                },
                onPause = { runner.run("Running solo") { live.pause() } },
                onReFollow = {
                    live.follow(DerivingLive.Follower())
                    runner.acknowledge("Following the live run")
                },
                setAutoFollow = { on -> runner.run(if (on) "Following the live run" else "Running solo") { live.setAutoFollow(on) } },
                hasClub = client != null,
            )
        }
        item {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
            ) {
                Button(
                    enabled = candidates.isNotEmpty(),
                    onClick = { adding = candidates.firstOrNull()?.id },
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.primary,
                        contentColor = MaterialTheme.colorScheme.onPrimary,
                    ),
                    modifier = Modifier.weight(1f),
                ) { Text("Add to a series…") }
                OutlinedButton(
                    onClick = { runner.run("Now on its own", undoMessage = "On its own again") {
                        // This does not bump the refresh counter, so the shown copy updates only
                        // through what onChanged does.
                        WorkoutLiftOff.liftOff(clubId, workout.id)
                        onChanged()
                    } },
                    enabled = !shown.onItsOwn,
                    shape = RoundedCornerShape(10.dp),
                    modifier = Modifier.weight(1f),
                ) { Text("Own honour") }
            }
        }
        item {
            TextButton(
                onClick = { confirmsRemove = true },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Remove from club…", color = MaterialTheme.colorScheme.error) }
        }
    }

    ClubWorkoutEditorQuestion(editor)

    if (confirmsRemove) {
        ClubAlert(
            title = "Remove ${shown.title} from the club?",
            message = "Its results stay on the boards.",
            actionLabel = "Remove",
            onDismiss = { confirmsRemove = false },
            onAction = {
                confirmsRemove = false
                runner.run("Removed from club", undoMessage = "Workout restored") {
                    // onChanged runs before onRemoved, so the caller's data is refreshed before
                    // the section is dismissed.
                    WorkoutManageDelete.removeFromClub(clubId, workout.id)
                    onChanged()
                    onRemoved()
                }
            },
            destructive = true,
        )
    }

    fun summary(series: List<SeriesSummary>, id: UUID): SeriesSummary? = series.firstOrNull { it.id == id }

    editing?.let { id ->
        val series = summary(shownSeries, id)
        if (series != null) {
            SeriesEntrySheet(
                clubId = clubId,
                workout = shown,
                series = series,
                onDismiss = { editing = null },
                onChanged = {
                    editing = null
                    refreshes++
                },
                client = client,
                timeZone = timeZone,
            )
        }
    }
    adding?.let { id ->
        val series = shownSeries.firstOrNull { it.id == id }
        // An id missing from the current series list shows no sheet.
        if (series != null) {
            PlacementWhenSheet(
                clubId = clubId,
                workout = shown,
                series = series,
                onDismiss = { adding = null },
                onChanged = {
                    adding = null
                    refreshes++
                },
                client = client,
                timeZone = timeZone,
            )
        }
    }

    // The section's own runner shows under the club name.
    AdminRunnerChrome(runner, clubName)
    // The live admin's runner gets its own chrome.
    AdminRunnerChrome(live.runner, "")
}
