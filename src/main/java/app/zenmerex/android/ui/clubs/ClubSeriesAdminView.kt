/*
 * Club admin screens for race series: a club's live and archived series list, one series' places
 * page, and the sheets that change a series' release schedule, add a workout to it and set one
 * entry's dates, place or removal. Data arrives through SyncClient fetches into remembered Compose
 * state. Each sheet sends its change through an AdminRunner and then calls its done callback, and
 * the host page bumps a counter that a LaunchedEffect is keyed on, so the data is fetched again.
 * Preview parameters inject lists or a preselected state and make the effects skip their fetches.
 * Picked dates are held as LocalDate in the club's zone via ClubSchedule and turned into DayField
 * changes against the saved instants.
 */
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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.menuHeader
import app.zenmerex.android.ui.shared.bandedRow
import app.zenmerex.android.ui.shared.bandedPlainRow
import app.zenmerex.android.ui.shared.ButtonSize
import app.zenmerex.android.ui.shared.ButtonVariant
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontStyle
import app.zenmerex.android.sync.DayField
import app.zenmerex.android.sync.ReleaseMode
import app.zenmerex.android.sync.SeriesSchedule
import app.zenmerex.android.ui.shared.AskAndActSheetBody
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Plus
import java.time.LocalDate
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardCapitalization
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.domain.CompletionDisplay
import app.zenmerex.android.sync.SchedulePreview
import com.composables.icons.lucide.Check
import com.composables.icons.lucide.Eye
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.mutableStateMapOf
import app.zenmerex.android.ui.shared.AppBarButton
import app.zenmerex.android.ui.shared.AppNavigationBar
import app.zenmerex.android.ui.shared.appGround
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import com.composables.icons.lucide.CalendarOff
import com.composables.icons.lucide.CalendarPlus
import com.composables.icons.lucide.CalendarSearch
import com.composables.icons.lucide.CalendarX
import com.composables.icons.lucide.Infinity
import app.zenmerex.android.sync.PlacementChange
import app.zenmerex.android.sync.SeriesPlacement
import app.zenmerex.android.ui.shared.IntervalBarView
import androidx.compose.foundation.layout.ColumnScope
import com.composables.icons.lucide.Layers
import app.zenmerex.android.sync.ScheduleState
import com.composables.icons.lucide.Calendar
import app.zenmerex.android.ui.shared.SegmentPair
import com.composables.icons.lucide.ArrowDown
import com.composables.icons.lucide.ArrowUp
import com.composables.icons.lucide.CircleMinus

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
    // One runner serves both the archive and the restore actions, and its chrome is drawn at the
    // end of this screen.
    val runner = rememberAdminRunner()
    // The club calendar is resolved once and rebuilt only when timeZone changes.
    val schedule = remember(timeZone) { ClubSchedule.of(clubId, timeZone) }
    // These three cells are keyed on clubId, so opening another club starts from empty lists with
    // loaded false, and the previous club's rows are not shown while the new club loads.
    val all = remember(clubId) { mutableStateOf<List<SeriesSummary>>(emptyList()) }
    val workouts = remember(clubId) { mutableStateOf<List<ClubWorkoutItem>>(emptyList()) }
    val loaded = remember(clubId) { mutableStateOf(false) }
    // Bumping this counter re-keys the loading effect below, which is how archive, restore and
    // create make the list fetch again.
    val reloads = remember { mutableStateOf(0) }
    // Holds the series waiting for archive confirmation; while it is non-null the confirmation
    // alert is shown.
    val archiving = remember { mutableStateOf<SeriesSummary?>(null) }

    // The effect runs again when the club changes or when reloads is bumped. Without a client it
    // returns before setting loaded, so the "No series yet" row never appears in that case.
    LaunchedEffect(clubId, reloads.value) {
        val api = client ?: return@LaunchedEffect
        if (previewSeries != null) return@LaunchedEffect // preview shows the injected list directly
        // Each fetch falls back to an empty list on its own, so a failed series fetch does not
        // stop the workouts from loading. loaded is set even after failures, so a failed series
        // fetch shows the empty row.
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
        loaded.value = true
    }
    // A suspend lambda remembered once that bumps the same counter cell. The archive and restore
    // helpers run it after the server call to refetch the list.
    val reload =
        remember { suspend { reloads.value += 1 } }
    // Injected preview lists win over fetched ones, both for the series and for the workouts.
    val seriesAll = previewSeries ?: all.value
    val live = seriesAll.filter { !it.archived }
    val fetchedWorkouts = previewWorkouts ?: workouts.value
    // The archived band merges archived summaries with archived placements found on the workouts,
    // so it can be non-empty even when the series fetch returned nothing.
    val archived = archivedSeries(seriesAll, fetchedWorkouts)
    LazyColumn(modifier = modifier.appBandedList()) {
        // Live series by their bucket (running, coming up, finished), each band under its title.
        val groups = live.groupBy { SeriesGroup.of(it, now) }
        SeriesGroup.entries.forEach { group ->
            val rows = groups[group].orEmpty()
            if (rows.isNotEmpty()) {
                // The header shows the band's row count, and its key is built from the enum name
                // so LazyColumn keys stay stable across reloads.
                menuHeader(group.title, rows.size.toString(), "band-${group.name}")
                rows.forEachIndexed { index, summary ->
                    bandedRow("series-${summary.id}", leadingRule = index == 0) {
                        // Opening passes along the workouts already shown here, so the series page
                        // can draw its places without waiting for a fetch of its own.
                        SeriesListRow(
                            summary, group, schedule,
                            onOpen = { onOpenSeries(summary, fetchedWorkouts) },
                            onArchive = { archiving.value = summary },
                        )
                    }
                }
            }
        }
        // The empty row needs all three conditions: not a preview, no live series, and the first
        // load finished. A club with only archived series shows both this row and the archived
        // band.
        if (previewSeries == null && live.isEmpty() && loaded.value) {
            bandedPlainRow("empty") {
                AppText("No series yet.", color = AppTheme.Palette.textSecondary)
            }
        }
        // Archived series follow the live ones and can be restored.
        if (archived.isNotEmpty()) {
            // The header count is the number of archived rows, summaries and placement-only ones
            // together.
            menuHeader("Archived", archived.size.toString(), "band-archived")
            archived.forEachIndexed { index, a ->
                bandedRow("archived-${a.id}", leadingRule = index == 0) {
                    archivedSeriesRow(client, runner, clubId, reload, onChanged, a)
                }
            }
        }
    }
    // Cancel just clears the pending series. Confirm clears it and then archives, through
    // confirmArchive.
    archiving.value?.let { summary ->
        ClubAlert(
            title = "Archive ${summary.name}?",
            message = "It leaves the club page. Restore brings it back.",
            confirmTitle = "Archive",
            onCancel = { archiving.value = null },
            onConfirm = { confirmArchive(summary, archiving, client, runner, clubId, reload, onChanged) },
        )
    }
    // Create mode is owned by the caller. Dismissal reports false back, and a created series
    // leaves create mode, reloads and opens the new series through onSeriesCreated.
    if (creating) {
        NewSeriesSheet(
            clubId = clubId,
            onDismiss = { onCreatingChange(false) },
            onCreated = { created -> onSeriesCreated(onCreatingChange, onOpenSeries, fetchedWorkouts, reloads, created) },
            client = client,
        )
    }
    // The runner chrome is drawn with the club name as its subject.
    AdminRunnerChrome(runner = runner, subject = clubName)
}

/**
 * An archived series row shows the name in bold secondary colour and a workout count with a
 * plural: 1 gives "1 workout", 3 gives "3 workouts". Restore calls the archive helper with false,
 * which takes the series out of the archive.
 */
@Composable
private fun archivedSeriesRow(
    client: SyncClient?,
    runner: AdminRunner,
    clubId: UUID,
    reload: suspend () -> Unit,
    onChanged: suspend () -> Unit,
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
                style = AppTheme.Typography.body.copy(fontWeight = FontWeight.Bold),
                color = AppTheme.Palette.textSecondary
            )
            AppText(
                "${a.workoutCount} workout${if (a.workoutCount == 1) "" else "s"}",
                style = AppTheme.Typography.footnote,
                color = AppTheme.Palette.textTertiary
            )
        }
        // Restore is disabled while the runner is busy, so a second archive or restore request
        // can't start before the first one finishes.
        AppButton(
            text = "Restore",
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
    client: SyncClient?,
    runner: AdminRunner,
    clubId: UUID,
    reload: suspend () -> Unit,
    onChanged: suspend () -> Unit
) {
    // The alert is cleared before the request starts, so it closes at once. The archive helper
    // then works with the series id only.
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
    // Order matters here. Create mode ends first so the sheet closes, then the list counter is
    // bumped so the new series shows up after the refetch, and only then is the new series opened,
    // with the workouts the list shows right now.
    onCreatingChange(false)
    reloads.value = reloads.value + 1
    onOpenSeries(created, shownWorkouts)
}

/** Aggregate club workouts' embedded, archived placements into per-series archived rows. */
fun archivedSeries(
    summaries: List<SeriesSummary>,
    workouts: List<ClubWorkoutItem>
): List<ArchivedSeries> {
    // The counts are built as: every placement of every workout, keeping only archived ones,
    // grouped by series id, and each group mapped to its first placement's seriesName and its
    // size. For example, two workouts each with an archived placement in series S give S mapped to
    // (S's name, 2).
    val counts = workouts
        .flatMap { it.series.orEmpty() }
        .filter { it.archived }
        .groupBy { it.seriesId }
        .mapValues { (_, ps) -> ps.first().seriesName to ps.size }

    // For an archived summary the count prefers placements found on workouts, then the summary's
    // placeCount, then its workoutCount.
    val fromSummaries = summaries
        .filter { it.archived }
        .map { s ->
            ArchivedSeries(
                id = s.id,
                name = s.name,
                workoutCount = counts[s.id]?.second ?: s.placeCount ?: s.workoutCount
            )
        }
    // Ids already covered by a summary are excluded, so no series appears twice.
    val knownIds = fromSummaries.map { it.id }.toSet()
    // Series known only through placements are appended after the summary rows, in the order
    // groupBy first met them, with the name and count taken from the placements.
    val placementOnly = counts.filterKeys { it !in knownIds }.map { (id, nv) ->
        ArchivedSeries(id, nv.first, nv.second)
    }
    return fromSummaries + placementOnly
}

@Composable
fun NewSeriesSheet(
    clubId: UUID,
    onDismiss: () -> Unit,
    onCreated: (SeriesSummary) -> Unit,
    client: SyncClient? = null,
) {
    // ClubSheet supplies the sheet's modifier, which is passed on to the content.
    ClubSheet(onDismiss) { modifier ->
        NewSeriesSheetContent(clubId, onDismiss, onCreated, client, modifier)
    }
}

// A custom single-line text field that shows a "Name" placeholder while empty.
@Composable
internal fun NameField(name: String, onName: (String) -> Unit) {
    // The accessibility label "Name" comes from semantics, not from the placeholder, so the field
    // keeps its name once the placeholder is gone after typing.
    BasicTextField(
        value = name,
        onValueChange = onName,
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = false) { contentDescription = "Name" },
        textStyle = AppTheme.Typography.body.copy(color = AppTheme.Palette.textPrimary),
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
        singleLine = true,
        cursorBrush = SolidColor(AppTheme.Palette.accent),
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.CenterStart) {
                // The placeholder is drawn only while the value is empty, and inner() comes after
                // it so the text and cursor draw on top.
                if (name.isEmpty()) {
                    AppText("Name", style = AppTheme.Typography.body, color = AppTheme.Palette.labelTertiary)
                }
                inner()
            }
        },
    )
}

/**
 * How a series runs: when the first one opens, how often a new one
 * starts, and how long each stays open. The open length is capped by
 * the cadence.
 */
@Composable
internal fun RhythmRows(
    firstOpens: LocalDate?,
    onFirstOpens: (LocalDate?) -> Unit,
    cadence: Int?,
    onCadence: (Int?) -> Unit,
    openDays: Int?,
    onOpenDays: (Int?) -> Unit,
) {
    // The first opening date can't be cleared here, unlike the window rows, which pass clearable.
    AdminDateRow(title = "First one opens", date = firstOpens, onDate = onFirstOpens)
    ClubMenuDivider()
    AdminDaysRow(
        title = "A new one every",
        days = cadence,
        onDays = onCadence,
    )
    ClubMenuDivider()
    // The current cadence is passed as the upper bound for the open length, together with the
    // explanatory text SeriesSchedule builds from that cadence, so changing the cadence changes
    // the limit at once.
    AdminDaysRow(
        title = "Each open for",
        days = openDays,
        onDays = onOpenDays,
        maxDays = cadence,
        limitReason = SeriesSchedule.openDaysReason(cadence),
    )
}

/** First-opens / last-closes windowing — dates only, no times. */
@Composable
internal fun WindowRows(
    opens: LocalDate?,
    onOpens: (LocalDate?) -> Unit,
    closes: LocalDate?,
    onCloses: (LocalDate?) -> Unit,
) {
    // Both dates are clearable, so either end of the window can go back to null.
    AdminDateRow(title = "Opens", date = opens, onDate = onOpens, clearable = true)
    ClubMenuDivider()
    AdminDateRow(title = "Closes", date = closes, onDate = onCloses, clearable = true)
}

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
    // Local aliases of the parameters. The page draws from summary_ below, which prefers the
    // refetched copy.
    val summary = series
    val timeZone_ = timeZone
    val clock = now
    val schedule = remember(timeZone_) { ClubSchedule.of(clubId, timeZone_) }
    // These two are keyed on the series id, so opening another series drops the previous series'
    // refetched data. Null means the values handed in are used.
    var fresh by remember(series.id) { mutableStateOf<SeriesSummary?>(null) }
    var freshWorkouts by remember(series.id) { mutableStateOf<List<ClubWorkoutItem>?>(null) }
    // A non-null mode opens the schedule change sheet for that mode, and so do the other sheet
    // flags below.
    var switching by remember { mutableStateOf<ReleaseMode?>(null) }
    var adding by remember { mutableStateOf(false) }
    // Starts at previewEntry, so a preview can open straight onto one entry's sheet.
    var editing by remember { mutableStateOf(previewEntry) }
    var removing by remember { mutableStateOf<ClubWorkoutItem?>(null) }
    var refreshes by remember { mutableStateOf(0) }

    // Refetched data wins once it arrives and stays until the series id changes.
    val summary_ = fresh ?: summary
    val allWorkouts = freshWorkouts ?: workouts
    // A series without a release mode is handled as Custom everywhere on this page.
    val mode = summary_.releaseMode ?: ReleaseMode.Custom
    // Places are the workouts with an entry in this series, ordered by position. An entry without
    // a position sorts last through Int.MAX_VALUE, and because sortedBy is stable, ties keep the
    // order of the workout list.
    val places = allWorkouts
        .filter { it.entry(series.id) != null }
        .sortedBy { it.entry(series.id)?.position ?: Int.MAX_VALUE }

    // Each fetch swallows its own failure and then leaves the previous fresh value in place.
    // onChanged runs after both fetches, and only when there is a client.
    val refresh: suspend () -> Unit = remember(client, clubId, series, onChanged) {
        {
            client?.let { client ->
                runCatching { client.fetchSeriesBoard(clubId, series.id) }.getOrNull()?.let { fresh = it.series }
                runCatching { client.fetchClubWorkouts(clubId) }.getOrNull()?.let { freshWorkouts = it }
                onChanged()
            }
        }
    }
    // Starts at 0: the first composition fetches only when no workouts were handed over (a list
    // row tapped before its workouts loaded). Each sheet's onDone bumps it by one to refetch.
    LaunchedEffect(refreshes) { if (refreshes > 0 || workouts.isEmpty()) refresh() }
    // The default 0 never fetches. A new positive key fetches once, and composing again with the
    // same key does not rerun the effect.
    LaunchedEffect(refreshKey) { if (refreshKey > 0) refresh() }

    LazyColumn(
        modifier = modifier.appBandedList(),
    ) {
        // The list items are built from the sorted places and the current summary. The state
        // setters go in as lambdas, so the rows can open the sheets handled below.
        seriesList(places, summary_, mode, clubColour, schedule, switching = { switching = it }, series, clock, editing = { editing = it }, removing = { removing = it }, runner, adding = { adding = it }, scope = this)
    }

    // Done closes the sheet and bumps refreshes to fetch the new schedule, while dismissal only
    // closes it.
    switching?.let { mode ->
        ScheduleChangeSheet(clubId, summary_, mode, onDismiss = { switching = null }, onDone = {
            switching = null
            refreshes += 1
        }, client, timeZone_)
    }

    // The create option exists only when the caller gives onCreateWorkout. It closes this picker
    // and then opens the builder with the erg type from draftErg.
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
            onCreate = onCreateWorkout?.let { create ->
                { addDraftAndOpen(create, allWorkouts, adding = { adding = it }) }
            },
            myTemplates = myTemplates,
        )
    }

    // A workout created from this page goes straight to placement, at the first free place worked
    // out from the current data. Both dismissal and done report it handled and refetch, so the
    // sheet closes either way once the caller clears created.
    created?.let { item ->
        val place = firstFreePlace(summary_, allWorkouts)
        PlacementWhenSheet(
            clubId, item, summary_,
            onDismiss = {
                onCreatedHandled()
                refreshes += 1
            },
            onDone = {
                onCreatedHandled()
                refreshes += 1
            },
            place = place,
            client = client,
            timeZone = timeZone_,
            keepOpenByDefault = false,
        )
    }

    // If the edited id is no longer among the workouts, for example after a refetch, no sheet is
    // drawn while editing stays set.
    editing?.let { id ->
        allWorkouts.firstOrNull { it.id == id }?.let { item ->
            SeriesEntrySheet(clubId, item, summary_, onDismiss = { editing = null }, onDone = {
                editing = null
                refreshes += 1
            }, places, client, timeZone_)
        }
    }

    // Confirming goes through runRemove, which clears this alert first and bumps refreshes after
    // the detach.
    removing?.let { item ->
        ClubAlert(
            "Remove from ${summary_.name}?",
            "Its results leave the series. It stays a club workout.",
            "Remove",
            { removing = null },
            { runRemove(client, runner, { removing = it }, clubId, series, item, { refreshes += 1 }) },
            true,
        )
    }

    AdminRunnerChrome(runner, summary_.name)
}

// Read and write helpers for the state cells that back the page's delegated properties:
// the fresh summary, the fresh workouts, the switching mode, the adding flag,
// the editing id, the workout being removed, and the refresh counter.

private fun readFresh(freshState: MutableState<SeriesSummary?>): SeriesSummary? = freshState.value

private fun writeFresh(freshState: MutableState<SeriesSummary?>, value: SeriesSummary?) {
    freshState.value = value
}

private fun readFreshWorkouts(freshWorkoutsState: MutableState<List<ClubWorkoutItem>>): List<ClubWorkoutItem> =
    freshWorkoutsState.value

private fun writeFreshWorkouts(freshWorkoutsState: MutableState<List<ClubWorkoutItem>>, value: List<ClubWorkoutItem>) {
    freshWorkoutsState.value = value
}

private fun readSwitching(switchingState: MutableState<ReleaseMode?>): ReleaseMode? = switchingState.value

private fun writeSwitching(switchingState: MutableState<ReleaseMode?>, value: ReleaseMode?) {
    switchingState.value = value
}

private fun readAdding(addingState: MutableState<Boolean>): Boolean = addingState.value

private fun writeAdding(addingState: MutableState<Boolean>, value: Boolean) {
    addingState.value = value
}

private fun readEditing(editingState: MutableState<UUID?>): UUID? = editingState.value

private fun writeEditing(editingState: MutableState<UUID?>, value: UUID?) {
    editingState.value = value
}

private fun readRemoving(removingState: MutableState<ClubWorkoutItem?>): ClubWorkoutItem? = removingState.value

private fun writeRemoving(removingState: MutableState<ClubWorkoutItem?>, value: ClubWorkoutItem?) {
    removingState.value = value
}

internal fun readRefreshes(refreshesState: MutableState<Int>): Int = refreshesState.value

internal fun writeRefreshes(refreshesState: MutableState<Int>, value: Int) {
    refreshesState.value = value
}

/** The subline of the series-summary card: dates · in-sequence progress · the club's
 *  average, joined by " · ". Each segment is added only when it applies. Pure. */
fun adminSeriesSubline(summary: SeriesSummary, mode: ReleaseMode, schedule: ClubSchedule): String {
    // The date range prefers the club-local range of opensAt and closesAt and falls back to the
    // summary's window text. It is left out when both are null. The club segment is always added,
    // so the result is never empty. For example, a sequence with 3 of 8 places out gives "<dates>
    // · 3 of 8 out · club <percent>".
    val segments = ArrayList<String>()
    (schedule.range(summary.opensAt, summary.closesAt) ?: summary.window)
        ?.let { segments.add(it) }
    val out = summary.openedCount
    val total = summary.placeCount
    // Progress is shown only for a sequence with both counts known and a positive total, so a
    // series with no places never reads "0 of 0 out".
    if (mode == ReleaseMode.Sequence && out != null && total != null && total > 0) {
        segments.add("$out of $total out")
    }
    segments.add("club " + CompletionDisplay.percent(summary.clubAverage))
    return segments.joinToString(" · ")
}

/** A places-tab row overview for the row's series: its position, the state word,
 *  an "Own dates" fact when the placement has its own dates, and the completion
 *  percentage unless the place is still upcoming. Pure — no network. */
fun adminPlaceOverview(
    w: ClubWorkoutItem,
    seriesId: UUID,
    mode: ReleaseMode,
    now: Instant,
    schedule: ClubSchedule,
    series: SeriesSummary? = null,
): ClubOverview {
    // e is null when the workout has no entry in this series. Then the place is null, the row is
    // not dimmed, and any completion figure is shown.
    val e = w.entry(seriesId)
    val facts = ArrayList<ClubOverview.Fact>()
    // One state word, shared with the detail view through [AdminScheduleWords].
    AdminScheduleWords.state(e, now, schedule)?.let { s ->
        facts.add(
            ClubOverview.Fact(
                s,
                when {
                    // Closing today is highlighted; everything else stays muted.
                    e != null && e.closesToday(now, schedule) -> ClubOverview.Tone.Soon
                    else -> ClubOverview.Tone.Muted
                },
            ),
        )
    }
    // Own dates are judged against the series passed in, which may be null.
    val placement = w.placement(seriesId)
    if (placement != null && placement.hasOwnDates(series)) {
        facts.add(ClubOverview.Fact("Own dates", ClubOverview.Tone.Current))
    }
    // The figure comes from the placement's done share and is dropped only when the entry is
    // upcoming, the same case that dims the row.
    val donePercent = placement?.donePercent
    return ClubOverview(
        place = e?.position,
        // Upcoming places show no completion percentage.
        figure = donePercent?.takeIf { e == null || !e.isUpcoming }?.let(CompletionDisplay::percent),
        trailing = facts,
        dimmed = e?.isUpcoming == true,
    )
}

/** One place row with its admin overview: tapping edits it, remove asks to detach it. */
@Composable
internal fun workoutRow(
    w: ClubWorkoutItem,
    series: SeriesSummary,
    mode: ReleaseMode,
    now: Instant,
    schedule: ClubSchedule,
    summary: SeriesSummary,
    clubColour: String?,
    editing: (UUID?) -> Unit,
    removing: (ClubWorkoutItem?) -> Unit,
) {
    // The row draws the workout as a template. Its tap and long-press lambdas are remembered per
    // workout, so they keep their identity across recompositions until w changes.
    val draft = w.asTemplate()
    val overview = adminPlaceOverview(w, series.id, mode, now, schedule, summary)
    ClubWorkoutOverviewRow(
        template = draft,
        overview = overview,
        brandColour = clubColour,
        onInspect = remember(w) { { editing(w.id) } },
        onLongPress = remember(w) { { removing(w) } },
        longPressLabel = "Remove",
    )
}

/** Mode switch: only a real change starts switching. */
internal fun switchModeUnlessCurrent(
    current: Boolean,
    mode: ReleaseMode,
    switching: (ReleaseMode?) -> Unit,
) {
    // current true means the series already runs in this mode, so the tap does nothing and no
    // sheet opens.
    if (!current) switchMode(mode, switching)
}

/** Starts switching to this mode. */
private fun switchMode(mode: ReleaseMode, switching: (ReleaseMode?) -> Unit) {
    switching(mode)
}

/** Add-a-place: close the picker and open the builder on a draft erg. */
private fun addDraftAndOpen(open: (ErgType) -> Unit, allWorkouts: List<ClubWorkoutItem>, adding: (Boolean) -> Unit) {
    // The picker closes before the builder opens, so the two are not shown together. The builder
    // opens with the erg type all the club's workouts share.
    adding(false)
    open(draftErg(allWorkouts))
}

/** Confirmed removal: detach the workout from the series, then refresh. */
private fun runRemove(
    client: SyncClient?,
    runner: AdminRunner,
    removing: (ClubWorkoutItem?) -> Unit,
    clubId: UUID, series: SeriesSummary, w: ClubWorkoutItem, refresh: () -> Unit,
) {
    // The confirmation is cleared first, so it closes even without a client. In that case nothing
    // is detached and no refresh happens.
    removing(null)
    val c = client ?: return
    // The detach runs inside the runner, and refresh is passed as the follow-up to that call.
    runner.run(
        { c.unplaceWorkout(clubId, series.id, w.id) },
        { refresh() },
    )
}

/** Hosts the schedule change content for switching the series to [target] in a club sheet. */
@Composable
fun ScheduleChangeSheet(
    clubId: UUID,
    series: SeriesSummary,
    target: ReleaseMode,
    onDismiss: () -> Unit,
    onDone: () -> Unit,
    client: SyncClient? = null,
    timeZone: String? = null,
) {
    // The sheet's dismissal and the content's Cancel both call the same onDismiss.
    ClubSheet(onDismiss = onDismiss) { modifier ->
        ScheduleChangeSheetContent(
            clubId = clubId,
            series = series,
            target = target,
            onDismiss = onDismiss,
            onDone = onDone,
            client = client,
            timeZone = timeZone,
            modifier = modifier,
        )
    }
}

/** Stages a change to one series' release schedule, previews it with the server, and commits it once previewed. */
@Composable
fun ScheduleChangeSheetContent(
    clubId: UUID,
    series: SeriesSummary,
    target: ReleaseMode,
    onDismiss: () -> Unit,
    onDone: () -> Unit,
    client: SyncClient? = null,
    timeZone: String? = null,
    previewPreview: SchedulePreview? = null,
    modifier: Modifier = Modifier,
) {
    // This sheet's own runner carries both the preview call and the commit, and its busy flag
    // disables both actions.
    val runner = rememberAdminRunner()
    // `schedule` resolves the club's zone once per time zone.
    val schedule = remember(timeZone) {
        ClubSchedule.of(
            clubId,
            timeZone,
        )
    }
    // The rhythm fields start empty, so a sequence change has to be filled in before the change
    // counts as complete.
    val firstOpensState = remember { mutableStateOf<LocalDate?>(null) }
    val firstOpens by firstOpensState
    val cadenceState = remember { mutableStateOf<Int?>(null) }
    val cadence by cadenceState
    val openDaysState = remember { mutableStateOf<Int?>(null) }
    val openDays by openDaysState
    // A Custom target starts from the series' current dates, in the club's calendar.
    val opensState = remember {
        // For any target other than Custom the date starts as null. Otherwise the saved instant is
        // turned into a date in the club's calendar.
        mutableStateOf(
            (series.opensAt.takeIf {
                target == ReleaseMode.Custom
            })?.let(schedule::localDate),
        )
    }
    val opens by opensState
    val closesState = remember {
        mutableStateOf(
            (series.closesAt.takeIf {
                target == ReleaseMode.Custom
            })?.let(schedule::localDate),
        )
    }
    val closes by closesState
    // A change waits here until the server lists what moves and what empties — then the member commits it,
    // from the same change they previewed.
    var preview: SchedulePreview? by remember { mutableStateOf(previewPreview) }

    // A missing current mode counts as Custom. A series with no mode and a Custom target is
    // therefore not a switch, and its title reads "Change the series' dates".
    val isSwitch = target != (series.releaseMode ?: ReleaseMode.Custom)
    // The change is rebuilt on every composition from the current fields. DayField.change compares
    // each saved instant with the picked date in the club's zone, so an unchanged date is not sent
    // as a change.
    val change = SeriesSchedule(
        target,
        firstOpens,
        cadence,
        openDays,
        DayField.change(series.opensAt, opens, schedule.zone),
        DayField.change(series.closesAt, closes, schedule.zone),
    )
    // A switch names the target mode. A sequence staying a sequence edits its rhythm, and anything
    // else edits its dates.
    val title = when {
        isSwitch -> "Switch to " + target.label
        target == ReleaseMode.Sequence -> "Change the rhythm"
        else -> "Change the series' dates"
    }

    val p = preview
    // Two steps. With no preview the member edits the fields, and the action is disabled while the
    // change is incomplete. With a preview the member reviews and commits it.
    if (p == null) {
        AskAndActSheetBody(
            title, "", null, null, "See what changes", Lucide.Eye, !change.isComplete, runner.busy, "Cancel",
            onDismiss = onDismiss,
            action = {
                runner.run({
                    // Without a client the preview stays null, so the sheet stays on the editing
                    // step.
                    preview = client?.previewSchedule(clubId, series.id, change)
                })
            },
            field = null,
            extra = {
                ScheduleChangeSheetColumn(target, firstOpensState, cadenceState, openDaysState, opensState, closesState)
            },
            modifier = modifier,
        )
    } else {
        // A refused change shows the server's reason and its action is disabled. Back only clears
        // the preview, and the fields remembered above keep their values for further editing.
        AskAndActSheetBody(
            title, "", if (p.allowed) null else p.reason, null, if (isSwitch) "Switch" else "Save", Lucide.Check,
            !p.allowed, runner.busy, "Back",
            onDismiss = { preview = null },
            action = {
                runner.run({
                    // The last argument tells the server whether the reviewed preview listed
                    // dropped results, so the commit matches what the member was shown.
                    client?.setSchedule(clubId, series.id, change, p.drops.isNotEmpty())
                    // onDone runs only after setSchedule returns, inside the runner.
                    onDone()
                })
            },
            field = null,
            extra = {
                // Only an allowed change lists what it moves and what it drops.
                if (p.allowed) {
                    // The sections bleed into the sheet's horizontal padding, like the editing
                    // step's column.
                    Column(Modifier.bleed(AppTheme.Spacing.md)) {
                        ClubMenuSection(
                            "Dates that change",
                            detail = if (p.changes.isEmpty()) null else p.changes.size.toString(),
                        ) {
                            if (p.changes.isEmpty()) {
                                AppText(
                                    "No workout's dates change.",
                                    Modifier.clubMenuRow(),
                                    AppTheme.Typography.subheadline,
                                    AppTheme.Palette.textSecondary,
                                )
                            }
                            // Dividers go between rows only, never before the first.
                            p.changes.forEachIndexed { i, c ->
                                if (i > 0) ClubMenuDivider()
                                ChangeRow(c, schedule)
                            }
                        }
                        // The drops section is left out entirely when no results stop counting.
                        if (p.drops.isNotEmpty()) {
                            ClubMenuSection("Results that stop counting", detail = p.drops.size.toString()) {
                                p.drops.forEachIndexed { i, drop ->
                                    if (i > 0) ClubMenuDivider()
                                    AppText(drop, Modifier.clubMenuRow(), AppTheme.Typography.subheadline)
                                }
                            }
                        }
                    }
                }
            },
            modifier = modifier,
        )
    }
    // The runner chrome is drawn for both steps, with the series name as subject.
    AdminRunnerChrome(runner, series.name)
}

/**
 * Body of the schedule change sheet: the rhythm rows for a sequenced series,
 * otherwise the series' optional opening and closing dates.
 */
@Composable
fun ScheduleChangeSheetColumn(
    target: app.zenmerex.android.sync.ReleaseMode,
    firstOpens: androidx.compose.runtime.MutableState<java.time.LocalDate?>,
    cadence: androidx.compose.runtime.MutableState<Int?>,
    openDays: androidx.compose.runtime.MutableState<Int?>,
    opens: androidx.compose.runtime.MutableState<java.time.LocalDate?>,
    closes: androidx.compose.runtime.MutableState<java.time.LocalDate?>,
) {
    // Only the fields for the target are shown. The hidden fields' cells keep their values but are
    // still passed into the change.
    Column(
        modifier = Modifier.bleed(AppTheme.Spacing.md),
    ) {
        // A sequence edits its first opening, cadence and open length. Every other mode edits the
        // optional window.
        if (target == ReleaseMode.Sequence) {
            ClubMenuSection("One at a time") {
                RhythmRows(firstOpens.value, { firstOpens.value = it }, cadence.value, { cadence.value = it }, openDays.value, { openDays.value = it })
            }
        } else {
            ClubMenuSection("The series' dates", detail = "optional") {
                WindowRows(opens.value, { opens.value = it }, closes.value, { closes.value = it })
            }
        }
    }
}

/** Loads what the change would do into [preview]; nothing is changed yet. */
fun scheduleChangeApply(
    client: app.zenmerex.android.sync.SyncClient?,
    runner: AdminRunner,
    clubId: java.util.UUID,
    series: SeriesSummary,
    change: SeriesSchedule,
    preview: MutableState<SchedulePreview?>,
) {
    // Without a client nothing happens and the preview stays as it was.
    val c = client ?: return
    runner.run({
        // Only the preview is loaded here. The schedule is changed by scheduleChangeConfirm.
        preview.value = c.previewSchedule(clubId, series.id, change)
    })
}

/** Applies the change, telling the server whether the shown preview had drops. */
fun scheduleChangeConfirm(
    client: app.zenmerex.android.sync.SyncClient?,
    preview: SchedulePreview,
    runner: AdminRunner,
    clubId: java.util.UUID,
    series: SeriesSummary,
    change: SeriesSchedule,
    onDone: () -> Unit,
) {
    val c = client ?: return
    // The flag is true exactly when the preview listed drops, the same rule the inline commit
    // uses.
    val seen = preview.drops.isNotEmpty()
    // onDone is passed as the follow-up to the setSchedule call.
    runner.run({
        c.setSchedule(clubId, series.id, change, seen)
    }, then = { onDone() })
}

// Draws a single schedule change: its position, its title, and the series dates
// after and before the change.
@Composable
private fun ChangeRow(change: SchedulePreview.Change, schedule: ClubSchedule) {
    // A change row has a number column with a minimum width and tabular digits, so positions line
    // up from row to row. A null position leaves it blank.
    Row(
        modifier = Modifier.clubMenuRow(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.Top
    ) {
        AppText(
            text = change.position?.toString().orEmpty(),
            modifier = Modifier.widthIn(min = AppTheme.Control.clubPlaceColumn),
            style = AppTheme.Typography.subheadline.copy(
                fontWeight = FontWeight.Black,
                fontFeatureSettings = "tnum"
            ),
            color = AppTheme.Palette.textTertiary
        )
        Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline)) {
            AppText(
                change.title,
                style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold)
            )
            // A null range means the workout takes the series' dates, so that text is shown
            // instead, both here and in the "was" line.
            AppText(
                schedule.range(change.opensAt, change.closesAt) ?: "The series' dates",
                style = AppTheme.Typography.caption
            )
            AppText(
                "was ${schedule.range(change.wasOpensAt, change.wasClosesAt) ?: "the series' dates"}",
                style = AppTheme.Typography.caption,
                color = AppTheme.Palette.textTertiary
            )
        }
    }
}

/**
 * The content is wrapped in a club sheet, and the sheet's modifier is passed on.
 */
@Composable
fun AddWorkoutSheet(
    clubId: UUID,
    series: SeriesSummary,
    workouts: List<ClubWorkoutItem>,
    clubName: String,
    onDismiss: () -> Unit,
    onDone: () -> Unit,
    clubColour: String? = null,
    client: SyncClient? = null,
    timeZone: String? = null,
    now: Instant = Instant.now(),
    onCreate: (() -> Unit)? = null,
    /** The coach's own templates; none by default. */
    myTemplates: suspend () -> List<WorkoutTemplate> = { emptyList() },
) = ClubSheet(onDismiss) { sheetModifier ->
    AddWorkoutSheetContent(clubId, series, workouts, clubName, onDismiss, onDone, clubColour, client, timeZone, now, modifier = sheetModifier, onCreate = onCreate, myTemplates = myTemplates)
}

/** The single erg type shared by all workouts (missing types count as rower), or rower if they differ. */
fun draftErg(workouts: List<ClubWorkoutItem>): ErgType {
    // Worked cases: Rower and a missing type give {Rower}, so Rower. Two bikes give Bike. Bike and
    // Rower give two types, so singleOrNull is null and the result is Rower. An empty list gives
    // an empty set, so also Rower.
    val ergs = workouts.map { it.ergType ?: ErgType.Rower }.toSet()
    return ergs.singleOrNull() ?: ErgType.Rower
}

@Composable
fun AddWorkoutSheetContent(
    clubId: UUID,
    series: SeriesSummary,
    workouts: List<ClubWorkoutItem>,
    clubName: String,
    onDismiss: () -> Unit,
    onDone: () -> Unit,
    clubColour: String? = null,
    client: SyncClient? = null,
    timeZone: String? = null,
    now: Instant = Instant.now(),
    previewPicked: UUID? = null,
    modifier: Modifier = Modifier,
    onCreate: (() -> Unit)? = null,
    myTemplates: suspend () -> List<WorkoutTemplate> = { emptyList() },
    previewMine: List<WorkoutTemplate>? = null,
    previewHidden: List<ClubWorkoutItem>? = null,
) {
    // Club-local schedule, rebuilt when the time zone changes.
    val schedule = remember(timeZone) { ClubSchedule.of(clubId, timeZone) }
    // Runs the sheet's admin actions; its chrome is shown below the list.
    val runner = rememberAdminRunner()
    // The picked workout opens the placement view in place of the sheet; a preview
    // can start with one already picked.
    val pickedState = remember { mutableStateOf(previewPicked) }
    var picked by pickedState
    // A workout copied into this club from this sheet, offered in the pick list.
    val copiedState = remember { mutableStateOf<ClubWorkoutItem?>(null) }
    var copied by copiedState
    // Copies made from templates, keyed by template id, kept for the sheet's lifetime and handed
    // to the item builder along with the copied cell.
    val copiesByTemplate = remember { mutableStateMapOf<UUID, ClubWorkoutItem>() }
    // The admin's own templates, loaded by the effect below; empty until then or on failure.
    var mine by remember { mutableStateOf<List<WorkoutTemplate>>(emptyList()) }
    // This club's hidden workouts, loaded by the effect below and offered to be shown again.
    var hidden by remember { mutableStateOf<List<ClubWorkoutItem>>(emptyList()) }
    // Reloads when the club changes; preview lists skip the matching fetch.
    LaunchedEffect(clubId) {
        // Templates load even without a client, and any throw leaves the list empty. The client
        // check comes after this line, so it only guards the hidden-workout fetch.
        if (previewMine == null) mine = runCatching { myTemplates() }.getOrElse { emptyList() }
        val api = client ?: return@LaunchedEffect
        if (previewHidden != null) return@LaunchedEffect
        // The fetch includes hidden workouts and is then narrowed to the hidden ones only.
        hidden = runCatching { api.fetchClubWorkouts(clubId, includeHidden = true) }
            .getOrElse { emptyList() }.filter { it.hidden }
    }
    // Hidden workouts that are already in the visible list are left out.
    val pickable = (previewHidden ?: hidden).filter { h -> workouts.none { it.id == h.id } }
    // A preview list replaces the loaded templates outright.
    val mineList = if (previewMine != null) previewMine else mine
    // Picks are resolved against visible, hidden and copied workouts together, so a picked hidden
    // workout or a fresh copy is still found.
    val all = workouts + pickable + listOfNotNull(copied)
    // A picked id that resolves to nothing shows the list again instead of the placement view.
    val pickedWorkout = picked?.let { pid -> all.find { it.id == pid } }
    if (pickedWorkout != null) {
        // The free place is worked out from the visible workouts only.
        val placeId = firstFreePlace(series, workouts)
        // The last argument is the keep-open default. It is false for the workout just copied into
        // the club and true for any other pick.
        PlacementWhenSheetContent(
            clubId, pickedWorkout, series,
            placeId,
            // Back re-opens this sheet.
            remember { { picked = null } }, onDone,
            client, timeZone,
            "Back",
            modifier,
            pickedWorkout.id != copied?.id,
        )
        // While a workout is being placed, neither the list nor this sheet's runner chrome is
        // drawn. The placement content handles its own.
        return
    }
    Column(
        modifier = modifier.appGround(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The title names the series, and Cancel dismisses the whole sheet.
        AppNavigationBar("Add to ${series.name}",
            leading = { AppBarButton("Cancel", onDismiss) })
        LazyColumn(modifier = Modifier.fillMaxSize().appBandedList()) {
            addWorkoutSheetItems(
                onCreate,
                workouts,
                pickable,
                mineList,
                series,
                now,
                schedule,
                clubColour,
                pickedState,
                runner,
                client,
                clubId,
                copiesByTemplate,
                copiedState,
            )
        }
    }
    // Chrome for the admin runner.
    AdminRunnerChrome(runner, series.name)
}

/**
 * Sheet that asks when [workout] should be available once added to [series].
 */
@Composable
fun PlacementWhenSheet(
    clubId: UUID,
    workout: ClubWorkoutItem,
    series: SeriesSummary,
    onDismiss: () -> Unit,
    onDone: () -> Unit,
    place: Int? = null,
    client: SyncClient? = null,
    timeZone: String? = null,
    keepOpenByDefault: Boolean = true,
) {
    // Cancel is the back title here, since this sheet is entered directly and not from the add
    // picker.
    ClubSheet(onDismiss) { modifier ->
        PlacementWhenSheetContent(
            clubId,
            workout,
            series,
            place,
            onDismiss,
            onDone,
            client,
            timeZone,
            backTitle = "Cancel",
            modifier = modifier,
            keepOpenByDefault = keepOpenByDefault,
        )
    }
}

/**
 * Without a client this returns before onDone, so the sheet stays open. Own dates send a window in
 * which a missing date is Keep. For example, opens 3 May with closes cleared gives Dates(Set(3
 * May), Keep). Following the series sends Add.
 */
internal fun submitPlacement(
    client: SyncClient?,
    runner: AdminRunner,
    ownDates: MutableState<Boolean>,
    opens: MutableState<LocalDate?>,
    closes: MutableState<LocalDate?>,
    clubId: UUID,
    series: SeriesSummary,
    workout: ClubWorkoutItem,
    asksAboutAlwaysOpen: Boolean,
    keeping: Boolean,
    onDone: () -> Unit,
) {
    val client = client ?: return
    // Own dates send the chosen window (a missing date keeps the current one); otherwise the
    // placement simply follows the series.
    val mode = if (ownDates.value) {
        PlacementChange.Dates(
            opens = opens.value?.let(DayField::Set) ?: DayField.Keep,
            closes = closes.value?.let(DayField::Set) ?: DayField.Keep,
        )
    } else {
        PlacementChange.Add
    }
    // The runner's action argument is forwarded as the confirm flag of the place call, and onDone
    // is passed as the follow-up.
    runner.run(
        { applyPlacement(client, clubId, series, workout, mode, asksAboutAlwaysOpen, keeping, it) },
        { onDone() },
    )
}

@Composable
internal fun PlacementSheetBody(
    workout: ClubWorkoutItem,
    series: SeriesSummary,
    asksAboutAlwaysOpen: Boolean,
    keeping: Boolean,
    others: List<SeriesPlacement>,
    schedule: ClubSchedule,
    place: Int?,
    mode: ReleaseMode,
    ownDates: MutableState<Boolean>,
    opens: MutableState<LocalDate?>,
    closes: MutableState<LocalDate?>,
    keepOpen: MutableState<Boolean>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm)) {
        AppText(
            text = workout.title,
            style = AppTheme.Typography.title2.copy(fontWeight = FontWeight.Black),
        )
        // The interval bar is drawn only for a workout with blocks, and no personal best is
        // passed.
        if (workout.blocks.isNotEmpty()) {
            IntervalBarView(template = workout.asTemplate(), pb5kSeconds = null)
        }

        Column(
            modifier = Modifier.bleed(AppTheme.Spacing.md),
        ) {
            // The follow row's detail is joined from its parts. Place 4 in a sequence gives "Place
            // 4 · opens on the series' rhythm". No place in another mode gives just "open for as
            // long as the series".
            ClubMenuSection(title = "When", content = {
                // A sequence workout opens on the series' rhythm; any other stays open for as
                // long as the series.
                val seriesDates = listOfNotNull(
                    place?.let { "Place $it" },
                    if (mode == ReleaseMode.Sequence) "opens on the series' rhythm" else "open for as long as the series",
                ).joinToString(" · ")
                AdminChoiceRow(title = "Follow the series", isOn = !ownDates.value, onClick = { ownDates.value = false }, detail = seriesDates)
                ClubMenuDivider()
                AdminChoiceRow(title = "Own dates", isOn = ownDates.value, onClick = { ownDates.value = true }, detail = "Pick when it opens and closes")
                if (ownDates.value) {
                    ClubMenuDivider()
                    WindowRows(
                        opens = opens.value,
                        onOpens = { opens.value = it },
                        closes = closes.value,
                        onCloses = { closes.value = it },
                    )
                }
            })

            // The always-open choice is offered only when the caller asks for it.
            if (asksAboutAlwaysOpen) {
                ClubMenuSection(title = "Always open", content = {
                    placementMenuSectionContent(keeping = keeping, series = series, keepOpen = keepOpen)
                })
            }

            // The workout's placements in other series are listed with dividers between them.
            if (others.isNotEmpty()) {
                ClubMenuSection(title = "Also in", content = {
                    others.forEachIndexed { index, other ->
                        if (index > 0) ClubMenuDivider()
                        AlsoInRow(p = other, schedule = schedule)
                    }
                })
            }
        }
    }
}

// Choice between keeping the workout in Always open as well, or only in the series.
@Composable
private fun ColumnScope.placementMenuSectionContent(
    keeping: Boolean,
    series: SeriesSummary,
    keepOpen: MutableState<Boolean>,
) {
    // Which row shows as selected comes from keeping, and a tap writes keepOpen.
    AdminChoiceRow(
        title = "Keep it in Always open too",
        isOn = keeping,
        onClick = { keepOpen.value = true },
        detail = "Members can row it any time, as now",
    )
    ClubMenuDivider()
    AdminChoiceRow(
        title = "Only in ${series.name}",
        isOn = !keeping,
        onClick = { keepOpen.value = false },
        detail = "It leaves Always open",
    )
}

// One series placement: its name, its dates, and the done share when known.
@Composable
private fun AlsoInRow(p: SeriesPlacement, schedule: ClubSchedule) {
    // A placement in another series shows its icon tile, name, dates and, when known, its done
    // share.
    Row(
        modifier = Modifier.clubMenuRow(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ClubMenuIconTile(Lucide.Layers)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline),
        ) {
            AppText(
                p.seriesName,
                style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
            )
            AppText(
                schedule.range(p.opensAt, p.closesAt) ?: "The series' dates",
                style = AppTheme.Typography.caption,
                color = AppTheme.Palette.textSecondary,
            )
        }
        // The done share uses tabular digits and is left out when unknown.
        p.donePercent?.let {
            AppText(
                CompletionDisplay.percent(it),
                style = AppTheme.Typography.subheadline.copy(fontFeatureSettings = "tnum"),
                color = AppTheme.Palette.textSecondary,
            )
        }
    }
}

/**
 * The entry sheet for a series workout.
 */
@Composable
fun SeriesEntrySheet(
    clubId: UUID,
    workout: ClubWorkoutItem,
    series: SeriesSummary,
    onDismiss: () -> Unit,
    onDone: () -> Unit,
    siblings: List<ClubWorkoutItem> = emptyList(),
    client: SyncClient? = null,
    timeZone: String? = null,
) = ClubSheet(onDismiss) { modifier ->
    SeriesEntrySheetContent(clubId, workout, series, onDismiss, onDone, siblings, client, timeZone, modifier)
}

/**
 * One workout's entry in one series: its place, its own dates, and removal from the series.
 */
@Composable
fun SeriesEntrySheetContent(
    clubId: UUID,
    workout: ClubWorkoutItem,
    series: SeriesSummary,
    onDismiss: () -> Unit,
    onDone: () -> Unit,
    /** The series' other workouts. */
    siblings: List<ClubWorkoutItem> = emptyList(),
    client: SyncClient? = null,
    timeZone: String? = null,
    modifier: Modifier = Modifier,
) {
    val runner = rememberAdminRunner()
    val schedule = remember(timeZone) { ClubSchedule.of(clubId, timeZone) }
    val currentEntry = workout.entry(series.id)
    val placement = workout.placement(series.id)
    val mode = series.releaseMode
    // Own dates come from the placement in this series, checked against the series. Without a
    // placement the workout's own flag decides.
    val hasOwnDates = placement?.hasOwnDates(series) ?: workout.ownDates

    // The choice and the dates are remembered once, so the sheet keeps the member's edits even if
    // the workout passed in changes.
    val whenChoiceState = remember { mutableStateOf(if (hasOwnDates) When.Own else When.Follow) }
    val whenChoice by whenChoiceState
    // The pickers start from the entry's saved dates in the club's calendar, or empty.
    val opensState = remember { mutableStateOf(currentEntry?.opensAt?.let { schedule.localDate(it) }) }
    val opens by opensState
    val closesState = remember { mutableStateOf(currentEntry?.closesAt?.let { schedule.localDate(it) }) }
    val closes by closesState
    val confirmRemoveState = remember { mutableStateOf(false) }
    val confirmRemove by confirmRemoveState

    // Whether the chosen dates differ from the saved ones.
    val datesChanged = when (whenChoice) {
        // Going back to follow counts as a change only when the entry has own dates now. With own
        // dates chosen, any switch from following counts, and so does either picked date
        // differing. For example, an entry with own dates and the same dates picked gives Keep
        // twice, so there is no change and Save stays disabled.
        When.Follow -> hasOwnDates
        When.Own -> hasOwnDates.not() || DayField.change(currentEntry?.opensAt, opens, schedule.zone) != DayField.Keep ||
            DayField.change(currentEntry?.closesAt, closes, schedule.zone) != DayField.Keep
    }

    // The place label is "place 2 of 5", or "place 2" when the count is unknown. It is null when
    // the entry has no position, and the section is then untitled.
    val place = currentEntry?.position?.let { p ->
        currentEntry.placeCount?.let { count -> "place $p of $count" } ?: "place $p"
    }

    // Save is disabled when nothing changed, when own dates has both dates empty, or when
    // following a series that has no release mode. The choice and the dates go to saveSeriesDates
    // as lambdas, so it reads their values when tapped.
    AskAndActSheetBody(
        "${workout.title} in ${series.name}",
        "",
        null,
        null,
        "Save dates",
        Lucide.Calendar,
        !datesChanged ||
            (whenChoice == When.Own && opens == null && closes == null) || (whenChoice == When.Follow && mode == null),
        runner.busy,
        "Cancel",
        onDismiss = onDismiss,
        action = {
            saveSeriesDates(
                client = client,
                mode = mode,
                hasOwnDates = hasOwnDates,
                entry = currentEntry,
                schedule = schedule,
                runner = runner,
                whenChoice = { whenChoice },
                opens = { opens },
                closes = { closes },
                clubId = clubId,
                summary = series,
                workout = workout,
                onDone = onDone,
            )
        },
        field = null,
        extra = {
            Column(Modifier.bleed(AppTheme.Spacing.md)) {
                ClubMenuSection(place) {
                    // A series without a mode is shown here as Custom.
                    seriesEntryWhenSection(mode ?: ReleaseMode.Custom, schedule, series, hasOwnDates, currentEntry, whenChoiceState, opensState, closesState)
                }
                ClubMenuSection(null) {
                    // The move rows get the siblings as passed. The page passes its places sorted
                    // by position, which the neighbour search relies on.
                    seriesEntryMoveRows(series, runner, currentEntry, siblings, mode ?: ReleaseMode.Custom, workout, client, clubId, onDone, confirmRemoveState)
                }
            }
        },
        modifier = modifier,
    )
    // Confirming clears this alert and detaches the workout through seriesEntryConfirmRemoval.
    if (confirmRemove) {
        ClubAlert(
            title = "Remove from ${series.name}?",
            message = "Its results leave the series. It stays a club workout.",
            confirmTitle = "Remove",
            onCancel = { confirmRemoveState.value = false },
            onConfirm = {
                seriesEntryConfirmRemoval(confirmRemoveState, client, runner, clubId, series, workout, onDone)
            },
            destructive = true,
        )
    }
    AdminRunnerChrome(runner, series.name)
}

/**
 * The nearest sibling before or after this workout's place in [series], or null when there is none
 * or, in a sequence, when either of the two is not upcoming.
 */
private fun seriesEntryNeighbour(
    myEntry: ClubSeriesEntry?,
    siblings: List<ClubWorkoutItem>,
    mode: ReleaseMode?,
    workout: ClubWorkoutItem,
    series: SeriesSummary,
    before: Boolean,
): ClubWorkoutItem? {
    // Siblings without an entry count as position 0 when looking earlier and as Int.MAX_VALUE when
    // looking later, so they are never picked. For example, with positions 1, 2, 4 and 5 and my
    // position 4, earlier gives 2 and later gives 5.
    val mine = myEntry?.position ?: return null
    if (siblings.isEmpty()) return null
    val neighbour = if (before) {
        siblings.lastOrNull { (it.entry(series.id)?.position ?: 0) < mine }
    } else {
        siblings.firstOrNull { (it.entry(series.id)?.position ?: Int.MAX_VALUE) > mine }
    } ?: return null
    // A null mode or Custom has no state restriction, so any neighbour can be swapped.
    if (mode == ReleaseMode.Sequence) {
        // In a sequence only upcoming workouts may swap places.
        fun movable(w: ClubWorkoutItem) = w.entry(series.id)?.state == ScheduleState.Upcoming
        if (!movable(workout) || !movable(neighbour)) return null
    }
    return neighbour
}

@Composable
private fun ColumnScope.seriesEntryWhenSection(
    mode: ReleaseMode,
    schedule: ClubSchedule,
    series: SeriesSummary,
    hasOwnDates: Boolean,
    entry: ClubSeriesEntry?,
    whenChoice: MutableState<When>,
    opens: MutableState<LocalDate?>,
    closes: MutableState<LocalDate?>,
) {
    // A two-way segment switches between following the series and own dates, with "When" as its
    // label.
    Box(Modifier.clubMenuRow(), contentAlignment = Alignment.CenterStart) {
        SegmentPair(
            When.Follow,
            When.Own,
            { if (it == When.Follow) "Follow the series" else "Own dates" },
            whenChoice.value,
            { whenChoice.value = it },
            "When",
        )
    }
    // Own dates show the pickers. Otherwise a note, or nothing, says which dates apply.
    if (whenChoice.value == When.Own) {
        ClubMenuDivider()
        WindowRows(opens.value, { opens.value = it }, closes.value, { closes.value = it })
    } else {
        // Tells which dates the entry takes while it follows the series.
        val note = when {
            // Custom names the series' own range, or says the entry is open while the series is.
            // An entry with own dates now that the member is switching back gets "Back on the
            // series' rhythm". Any other entry shows its current range, and no note appears when
            // that range is null.
            mode == ReleaseMode.Custom ->
                schedule.range(series.opensAt, series.closesAt)?.let { "The series' dates · $it" }
                    ?: "Open for as long as the series"
            hasOwnDates -> "Back on the series' rhythm"
            else -> entry?.let { schedule.range(it.opensAt, it.closesAt) }
        }
        if (note != null) {
            ClubMenuDivider()
            AppText(
                note,
                Modifier.clubMenuRow(),
                AppTheme.Typography.subheadline,
                AppTheme.Palette.textSecondary,
            )
        }
    }
}

@Composable
private fun ColumnScope.seriesEntryMoveRows(
    series: SeriesSummary,
    runner: AdminRunner,
    entry: ClubSeriesEntry?,
    siblings: List<ClubWorkoutItem>,
    mode: ReleaseMode,
    workout: ClubWorkoutItem,
    client: SyncClient?,
    clubId: UUID,
    onDone: () -> Unit,
    confirmsRemove: MutableState<Boolean>,
) {
    // Each move row appears only when a movable neighbour exists, swaps with it, and is followed
    // by a divider. Both are disabled while the runner is busy.
    seriesEntryNeighbour(entry, siblings, mode, workout, series, true)?.let { earlier ->
        ClubSettingRow(
            "Move earlier",
            Lucide.ArrowUp,
            { moveSeriesEntry(client, series, runner, clubId, workout, onDone, earlier) },
            detail = "Swap with ${earlier.title}",
            accessory = ClubRowAccessory.None,
            enabled = !runner.busy,
        )
        ClubMenuDivider()
    }
    seriesEntryNeighbour(entry, siblings, mode, workout, series, false)?.let { later ->
        ClubSettingRow(
            "Move later",
            Lucide.ArrowDown,
            { moveSeriesEntry(client, series, runner, clubId, workout, onDone, later) },
            detail = "Swap with ${later.title}",
            accessory = ClubRowAccessory.None,
            enabled = !runner.busy,
        )
        ClubMenuDivider()
    }
    // Removal is always offered. The tap only raises the confirmation, and the detach happens in
    // seriesEntryConfirmRemoval.
    ClubSettingRow(
        "Remove from ${series.name}",
        Lucide.CircleMinus,
        { confirmsRemove.value = true },
        accessory = ClubRowAccessory.None,
        enabled = !runner.busy,
        tint = AppTheme.Palette.error,
    )
}

private fun seriesEntryConfirmRemoval(
    confirmsRemove: MutableState<Boolean>,
    client: SyncClient?,
    runner: AdminRunner,
    clubId: UUID,
    series: SeriesSummary,
    workout: ClubWorkoutItem,
    onDone: () -> Unit,
) {
    // The confirmation closes first, so the alert goes away even without a client. In that case
    // nothing is detached and onDone is not called.
    confirmsRemove.value = false
    val api = client ?: return
    // The detach runs inside the runner, and onDone is passed as its follow-up.
    runner.run({ unplaceWorkoutFromSeries(api, clubId, series, workout) }, { onDone() })
}

// Run the place call. The last flag is only set when the sheet asks about going
// always-open and the user chose to keep it.
internal suspend fun applyPlacement(
    api: SyncClient,
    clubId: UUID,
    series: SeriesSummary,
    workout: ClubWorkoutItem,
    change: PlacementChange,
    asksAboutAlwaysOpen: Boolean,
    keeping: Boolean,
    confirm: Boolean,
) {
    // Promotion needs both flags. A sheet that never asked about always-open sends false even if
    // keeping is true.
    val promote = asksAboutAlwaysOpen && keeping
    api.placeWorkout(clubId, series.id, workout.id, change, confirm, promote)
}

private suspend fun unplaceWorkoutFromSeries(
    api: SyncClient,
    clubId: UUID,
    series: SeriesSummary,
    workout: ClubWorkoutItem,
) {
    // Only the placement in this series is removed.
    api.unplaceWorkout(clubId, series.id, workout.id)
}
