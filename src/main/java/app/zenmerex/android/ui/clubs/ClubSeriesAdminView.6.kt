package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.ReleaseMode
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.ui.shared.appBandedList
import java.time.Instant
import java.util.UUID

/**
 * Edits the workouts belonging to one race series.
 */
@Composable
fun ClubSeriesAdminPage(
    clubId: UUID,
    /** Named in the add-workout form. */
    clubName: String,
    series: SeriesSummary,
    /** The club's whole workout list; this keeps only the ones that are places here. */
    workouts: List<ClubWorkoutItem>,
    modifier: Modifier = Modifier,
    clubColour: String? = null,
    client: SyncClient? = null,
    runner: AdminRunner = rememberAdminRunner(),
    onChanged: suspend () -> Unit = {},
    /** The club's time zone IANA name. */
    timeZone: String? = null,
    now: Instant = Instant.now(),
    previewEntry: UUID? = null,
    /** Bumping this to a positive value refetches. */
    refreshKey: Int = 0,
    /** Create a workout here mid-flow; null withholds the affordance. */
    onCreateWorkout: ((ErgType) -> Unit)? = null,
    /** A workout just created from this screen, waiting to become a place. */
    created: ClubWorkoutItem? = null,
    onCreatedHandled: () -> Unit = {},
    /** The caller's own saved templates. */
    myTemplates: suspend () -> List<WorkoutTemplate> = { emptyList() },
) {
    val summary = series
    val timeZone_ = timeZone
    val clock = now
    val schedule = remember(timeZone_) { ClubSchedule.of(clubId, timeZone_) }
    // Keyed on the series id, so opening another series drops fetched data and falls back to the
    // caller's parameters until a refresh succeeds.
    var fresh by remember(series.id) { mutableStateOf<SeriesSummary?>(null) }
    var freshWorkouts by remember(series.id) { mutableStateOf<List<ClubWorkoutItem>?>(null) }
    var switching by remember { mutableStateOf<ReleaseMode?>(null) }
    var adding by remember { mutableStateOf(false) }
    // Seeded from previewEntry only once, because remember has no key. Later changes to
    // previewEntry are ignored.
    var editing by remember { mutableStateOf(previewEntry) }
    var removing by remember { mutableStateOf<ClubWorkoutItem?>(null) }
    var refreshes by remember { mutableStateOf(0) }

    // Once a fetch succeeds, its result wins over the values the caller passed in.
    val summary_ = fresh ?: summary
    val allWorkouts = freshWorkouts ?: workouts
    // A series with no release mode is treated as Custom.
    val mode = summary_.releaseMode ?: ReleaseMode.Custom
    // Only workouts with an entry in this series become places. A missing position sorts them
    // last.
    val places = allWorkouts
        .filter { entry(it, series.id) != null }
        .sortedBy { entry(it, series.id)?.position ?: Int.MAX_VALUE }

    // Each fetch fails on its own: a failed call keeps the last value and onChanged still runs.
    // With no client, nothing happens, not even onChanged.
    val refresh: suspend () -> Unit = remember(client, clubId, series, onChanged) {
        {
            client?.let { client ->
                runCatching { client.fetchSeriesBoard(clubId, series.id) }.getOrNull()?.let { fresh = it.series }
                runCatching { client.fetchClubWorkouts(clubId) }.getOrNull()?.let { freshWorkouts = it }
                onChanged()
            }
        }
    }
    // Starts at 0, so nothing is fetched on first composition. Each sheet's onDone bumps it by one
    // to refetch.
    LaunchedEffect(refreshes) { if (refreshes > 0) refresh() }
    // A zero or negative key never refetches, and passing the same value again does not trigger a
    // fetch.
    LaunchedEffect(refreshKey) { if (refreshKey > 0) refresh() }

    LazyColumn(
        modifier = modifier.appBandedList(),
    ) {
        seriesList(places, summary_, mode, clubColour, schedule, switching = { switching = it }, series, clock, editing = { editing = it }, removing = { removing = it }, runner, adding = { adding = it }, scope = this)
    }

    switching?.let { mode ->
        ScheduleChangeSheet(clubId, summary_, mode, onDismiss = { switching = null }, onDone = {
            switching = null
            refreshes += 1
        }, client, timeZone_)
    }

    if (adding) {
        AddWorkoutSheet(
            clubId, summary_, allWorkouts, clubName,
            onDismiss = { adding = false },
            onDone = {
                adding = false
                refreshes += 1
            },
            clubColour = clubColour,
            client = client,
            timeZone = timeZone_,
            now = clock,
            onCreateWorkout = onCreateWorkout?.let { create ->
                { addWorkoutAction(create, allWorkouts, adding = { adding = it }) }
            },
            myTemplates = myTemplates,
        )
    }

    // Dismissing and placing both hand the item back and refetch, so the sheet closes either way.
    created?.let { item ->
        val place = firstFreePlace(summary_, allWorkouts)
        PlacementWhenSheet(
            clubId, item, summary_,
            onDismiss = {
                onCreatedHandled()
                refreshes += 1
            },
            onPlaced = {
                onCreatedHandled()
                refreshes += 1
            },
            position = place,
            client = client,
            timeZone = timeZone_,
            show = false,
        )
    }

    // If the id is no longer in the list, no sheet shows, but editing stays set.
    editing?.let { id ->
        allWorkouts.firstOrNull { it.id == id }?.let { item ->
            SeriesEntrySheet(clubId, item, summary_, onDismiss = { editing = null }, onDone = {
                editing = null
                refreshes += 1
            }, places, client, timeZone_)
        }
    }

    removing?.let { item ->
        ClubAlert(
            "Remove from ${summary_.name}?",
            "Its results leave the series. It stays a club workout.",
            "Remove",
            { removing = null },
            { removeWorkout(client, runner, { removing = it }, clubId, series, item, { refreshes += 1 }) },
            true,
        )
    }

    AdminRunnerChrome(runner, summary_.name)
}
