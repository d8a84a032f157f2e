/*
 * Builds the admin screens for a club's workouts: a banded list of workouts with overview facts,
 * and a settings section for one workout where an admin edits it, places it on series, sets flags
 * and removes it. ClubWorkoutManageSection keeps its own copy of the workout in `fresh` and the
 * club's series in `fetchedSeries`. Saves and finished sheets bump a `refreshes` counter, whose
 * effect refetches both from the SyncClient and then calls onChanged. A template returned by the
 * builder passes through ClubWorkoutEditorTakes into a ClubWorkoutEditor, whose pending question
 * ClubWorkoutEditorQuestion shows. Server calls go through AdminRunner, whose busy flag disables
 * rows and whose chrome is drawn last.
 */
package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.ui.shared.appBandedList
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import app.zenmerex.android.sync.ClubWorkoutEditMode
import app.zenmerex.android.sync.SyncClient
import java.util.UUID
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import app.zenmerex.android.sync.LiveEvents
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import java.time.Instant
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import app.zenmerex.android.sync.SeriesPlacement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState
import app.zenmerex.android.ui.shared.AppToggle
import androidx.compose.foundation.clickable
import androidx.compose.ui.semantics.Role
import app.zenmerex.android.domain.BrandColour
import app.zenmerex.android.sync.ClubWorkoutEdit
import app.zenmerex.android.ui.shared.NavigationChevron
import app.zenmerex.android.ui.shared.color
import com.composables.icons.lucide.Layers
import com.composables.icons.lucide.Lucide
import androidx.compose.ui.draw.alpha
import app.zenmerex.android.ui.shared.AppDropdownMenu
import app.zenmerex.android.ui.shared.AppInsertionRow

// Lays out the club's workout list; a null workout list is shown as empty.
@Composable
fun ClubWorkoutsManageView(
    clubName: String,
    workouts: List<ClubWorkoutItem>?,
    modifier: Modifier = Modifier,
    clubColour: String? = null,
    mine: List<WorkoutTemplate> = emptyList(),
    busy: Boolean = false,
    onOpen: (ClubWorkoutItem) -> Unit = {},
    onNewWorkout: () -> Unit = {},
    onCopy: (WorkoutTemplate) -> Unit = {},
) {
    val items = workouts.orEmpty()
    LazyColumn(modifier = modifier.appBandedList()) {
        clubWorkoutsManageView(
            items,
            workouts,
            mine,
            clubName,
            clubColour,
            onOpen,
            busy,
            onNewWorkout,
            onCopy,
        )
    }
}

/**
 * Zero and negative counts both read "No efforts". For example, 0 gives "No efforts", 1 gives "1
 * effort" and 4 gives "4 efforts".
 */
fun effortsLabel(n: Int): String = when {
    n < 1 -> "No efforts"
    n == 1 -> "1 effort"
    else -> "$n efforts"
}

/**
 * For example, a workout in active series A and archived series B gets "In A" with the Current
 * tone; with no active series it gets "In no series", muted. The figure is null when effortCount
 * is null.
 */
fun manageOverview(w: ClubWorkoutItem): ClubOverview {
    // Only series the workout still actively belongs to are listed.
    val names = (w.series ?: emptyList()).filter { !it.archived }.map { it.seriesName }
    val overview = ClubOverview(
        belowBar = ClubOverview.Fact(
            if (names.isEmpty()) "In no series" else "In " + names.joinToString(" \u00b7 "),
            if (names.isEmpty()) ClubOverview.Tone.Muted else ClubOverview.Tone.Current,
        ),
        figure = w.effortCount?.let { effortsLabel(it) },
        replacesBar = w.grandPrixLine,
    )
    // A hidden workout keeps its figure and Grand Prix line, but its below-bar fact becomes a
    // muted hidden note and the whole overview is dimmed.
    return if (!w.hidden) {
        overview
    } else {
        overview.copy(
            belowBar = ClubOverview.Fact("Hidden \u2014 shown nowhere", ClubOverview.Tone.Muted),
            dimmed = true,
        )
    }
}

/**
 * The editor is rebuilt only when the club, workout, client or runner changes, so whatever it
 * holds, such as a pending question, survives recomposition. onSaved is read through
 * rememberUpdatedState, so a new lambda passed on a later recomposition is still the one that gets
 * called.
 */
@Composable
fun rememberClubWorkoutEditor(
    clubId: UUID,
    workoutId: UUID,
    client: SyncClient?,
    runner: AdminRunner,
    onSaved: (ClubWorkoutItem?) -> Unit,
): ClubWorkoutEditor {
    val latest by rememberUpdatedState(onSaved)
    return remember(clubId, workoutId, client, runner) {
        ClubWorkoutEditor(clubId, workoutId, client, runner) { latest(it) }
    }
}

@Composable
fun ClubWorkoutEditorTakes(
    editor: ClubWorkoutEditor,
    edited: WorkoutTemplate?,
    onHandled: () -> Unit,
) {
    // Keyed on the template the builder returned, so a new template triggers one save and null
    // returns at once. onHandled runs before save so the caller can clear `edited`, and the
    // template is handled only once.
    LaunchedEffect(edited) {
        val template = edited ?: return@LaunchedEffect
        onHandled()
        editor.save(template)
    }
}

@Composable
fun ClubWorkoutEditorQuestion(editor: ClubWorkoutEditor) {
    // The alert shows only while the editor has a pending template and edit. Cancel clears
    // pending, confirm saves over the workout with Reset mode, and the alternate saves a copy with
    // New mode. The lambdas are remembered per editor and template, so they stay the same between
    // recompositions.
    editor.pending?.let { (template, edit) ->
        ClubAlert(
            title = "Save ${template.title}?",
            message = decisionMessage(edit),
            confirmTitle = "Save it anyway",
            onCancel = remember(editor) { { editor.pending = null } },
            onConfirm = remember(editor, template) { { editor.save(template, ClubWorkoutEditMode.Reset) } },
            alternateTitle = "Save as a new workout",
            onAlternate = remember(editor, template) { { editor.save(template, ClubWorkoutEditMode.New) } },
        )
    }
}

// Settings screen for a club workout: lays out its title and heading and hands the rest to the manage section.
@Composable
fun ClubWorkoutSettingsView(
    clubId: UUID, workout: ClubWorkoutItem, clubName: String, modifier: Modifier = Modifier,
    clubColour: String? = null, client: SyncClient? = null,
    onChanged: suspend () -> Unit = {}, onRemoved: () -> Unit = {},
    previewSeries: List<SeriesSummary>? = null, timeZone: String? = null,
    now: Instant = Instant.now(), onEdit: ((WorkoutTemplate) -> Unit)? = null,
    edited: WorkoutTemplate? = null, onEditHandled: () -> Unit = {},
    previewLive: LiveEvents? = null,
) {
    // The trailing lambda is the `head` slot: the workout's title over the page title.
    ClubWorkoutManageSection(
        clubId, workout, clubName, modifier, clubColour, client, onChanged, onRemoved,
        previewSeries, timeZone, now, onEdit, edited, onEditHandled, previewLive,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro), horizontalAlignment = Alignment.Start) {
            AppText(workout.title, style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
                color = AppTheme.Palette.inkMuted)
            AppText("Workout settings", style = AppTheme.Typography.pageTitle)
        }
    }
}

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
    // Runs this section's own server calls. The live admin below has a separate runner.
    val runner = rememberAdminRunner()

    // Follow the workout — Grand Prix excepted.
    val live: ClubLiveAdmin = rememberClubLiveAdmin(
        clubId = clubId,
        workoutId = workout.id,
        client = if (workout.isGrandPrix) null else client,
        timeZone = timeZone,
        now = now,
        preview = previewLive,
    )
    val schedule = remember(timeZone) { ClubSchedule.of(clubId, timeZone) }

    // Series fetched from the club; [previewSeries] stands in for them when given.
    val freshState = remember(workout.id) { mutableStateOf(workout) }
    var fresh by freshState
    // Reset to an empty list whenever the club changes.
    var fetchedSeries by remember(clubId) { mutableStateOf<List<SeriesSummary>>(emptyList()) }
    // Id of the series whose placement sheet is open; `adding` below holds the id of a series
    // being added. Both are handed on as MutableState so the list rows can set them.
    val editingState = remember { mutableStateOf<UUID?>(null) }
    var editing by editingState
    val addingState = remember { mutableStateOf<UUID?>(null) }
    var adding by addingState
    val confirmsRemoveState = remember { mutableStateOf(false) }
    val confirmsRemove by confirmsRemoveState
    // Counts refresh requests. Zero means none has been made yet, which the refresh effect skips.
    var refreshes by remember { mutableStateOf(0) }
    val work = rememberCoroutineScope()

    val shown = fresh
    val shownSeries = previewSeries ?: fetchedSeries
    // Placements list only active series, but inIds also holds archived ones, so archived series
    // are not offered again. For example, a workout in A (active) and B (archived), in a club with
    // A, B and C, shows placement A and offers only C.
    val placements: List<SeriesPlacement> = shown.series.orEmpty().filter { !it.archived }
    val inIds = shown.series.orEmpty().map { it.seriesId }.toSet()
    val candidates = shownSeries.filter { it.id !in inIds }
    // For example, two active placements plus its own dates gives 3.
    val shownCount = placements.size + if (shown.onItsOwn) 1 else 0

    // Fetches the series once per club. A failed fetch leaves the list empty, and the fetch is
    // skipped in previews or without a client.
    LaunchedEffect(clubId) {
        if (previewSeries != null) return@LaunchedEffect
        val c = client ?: return@LaunchedEffect
        fetchedSeries = runCatching { c.fetchClubSeries(clubId) }.getOrDefault(emptyList())
    }
    // Each bump relaunches this effect and cancels any refresh still running. The workout is
    // picked by id from the refetched list, and a failed fetch or a missing workout keeps the
    // current copy. The series are replaced only on success, and onChanged runs after both fetches
    // either way.
    LaunchedEffect(refreshes) {
        if (refreshes == 0) return@LaunchedEffect
        val c = client ?: return@LaunchedEffect
        fresh = runCatching { c.fetchClubWorkouts(clubId, true) }.getOrNull()
            ?.firstOrNull { it.id == workout.id } ?: fresh
        runCatching { c.fetchClubSeries(clubId) }.getOrNull()?.let { fetchedSeries = it }
        onChanged()
    }

    // A saved copy is shown at once, and the refresh that follows reloads it and the series from
    // the server.
    val editor = rememberClubWorkoutEditor(
        clubId = clubId,
        workoutId = workout.id,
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
        // The state holders go in as MutableState so the rows can open sheets, ask for removal and
        // replace `fresh` directly. The lambda lets a row ask for a refresh.
        manageSectionItems(
            head, shownCount, placements, shown, live, clubColour ?: "", schedule, shownSeries, editingState, runner,
            client, freshState, clubId, workout, { refreshes++ }, candidates, addingState, onEdit, confirmsRemoveState,
        )
    }

    ClubWorkoutEditorQuestion(editor)

    // The caller's suspending onChanged and its onRemoved both run in the lambda given as
    // removeWorkout's onChanged. It is launched on `work` because onChanged suspends, and
    // removeWorkout's own onRemoved slot gets a no-op.
    if (confirmsRemove) {
        ClubAlert(
            title = "Remove ${shown.title} from the club?",
            message = "Its results stay on the boards.",
            confirmTitle = "Remove",
            onCancel = { confirmsRemoveState.value = false },
            onConfirm = {
                removeWorkout(client, runner, confirmsRemoveState, clubId, workout, { work.launch { onChanged(); onRemoved() } }, {})
            },
            destructive = true,
        )
    }

    // Finds the series with this id; same lookup as seriesSummary.
    fun summary(series: List<SeriesSummary>, id: UUID): SeriesSummary? = series.firstOrNull { it.id == id }

    // The sheet shows only while the id still matches a known series. If a refresh drops that
    // series, nothing is drawn, though `editing` stays set.
    editing?.let { id ->
        val series = summary(shownSeries, id)
        if (series != null) {
            SeriesEntrySheet(
                clubId = clubId,
                workout = shown,
                series = series,
                onDismiss = { editing = null },
                onDone = {
                    editing = null
                    refreshes++
                },
                client = client,
                timeZone = timeZone,
            )
        }
    }
    // Same pattern as the editing sheet, for placing the workout on a new series.
    adding?.let { id ->
        val series = shownSeries.firstOrNull { it.id == id }
        if (series != null) {
            PlacementWhenSheet(
                clubId = clubId,
                workout = shown,
                series = series,
                onDismiss = { adding = null },
                onDone = {
                    adding = null
                    refreshes++
                },
                client = client,
                timeZone = timeZone,
            )
        }
    }

    // The section's runner shows its chrome with the club's name.
    AdminRunnerChrome(runner, clubName)
    // The live admin's runner gets its own chrome.
    AdminRunnerChrome(live.runner, "")
}

/** Files the access flag update; does nothing without a client. */
internal fun runFlagUpdate(
    client: SyncClient?,
    runner: AdminRunner,
    onChanged: (ClubWorkoutItem) -> Unit,
    clubId: UUID,
    workout: ClubWorkoutItem,
    fresh: MutableState<ClubWorkoutItem>,
    on: Boolean,
) {
    // Without a client, nothing is sent and onChanged is not called. onChanged gets fresh.value,
    // which flagUpdateRequest sets to the server's copy.
    val c = client ?: return
    runner.run({ flagUpdateRequest(c, clubId, workout, on, fresh) }, { onChanged(fresh.value) })
}

/** The add-to-series row; disabled while the runner is busy. */
@Composable
internal fun LazyItemScope.addSeriesItem(
    candidates: List<SeriesSummary>,
    runner: AdminRunner,
    adding: MutableState<UUID?>,
) {
    // Indented and spaced from the rows above.
    Box(
        modifier = Modifier.padding(horizontal = AppTheme.Spacing.md).padding(top = AppTheme.Spacing.sm),
        contentAlignment = Alignment.TopStart,
    ) {
        AddToSeries(
            candidates = candidates,
            enabled = !runner.busy,
            onPick = { adding.value = it },
        )
    }
}

/** Closes the confirmation, then files the removal when a client is present. */
private fun removeWorkout(
    client: SyncClient?,
    runner: AdminRunner,
    confirmsRemove: MutableState<Boolean>,
    clubId: UUID,
    workout: ClubWorkoutItem,
    onChanged: (ClubWorkoutItem) -> Unit,
    onRemoved: () -> Unit,
) {
    // The confirmation closes before the client check, so it closes even when no removal can be
    // sent.
    confirmsRemove.value = false
    val c = client ?: return
    // After the delete, manageSectionRemoved calls onChanged with the original workout and then
    // onRemoved.
    runner.run(
        { manageSectionRemove(c, clubId, workout) },
        { manageSectionRemoved({ onChanged(workout) }, onRemoved) },
    )
}

// A toggle row: the shared AppToggle with a title over caption copy.
@Composable
internal fun AdminToggleRow(
    title: String,
    detail: String,
    checked: Boolean,
    enabled: Boolean,
    onChange: (Boolean) -> Unit,
) {
    val palette = AppTheme.Palette
    // Uses the shared `go` colour for the on state. The label column takes the remaining width
    // beside the switch.
    AppToggle(
        checked = checked,
        onCheckedChange = onChange,
        modifier = Modifier.clubMenuRow(),
        onColor = palette.go,
        enabled = enabled,
        label = {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline),
                horizontalAlignment = Alignment.Start,
            ) {
                AppText(title, style = AppTheme.Typography.subheadline)
                AppText(detail, style = AppTheme.Typography.caption, color = palette.inkFaint)
            }
        },
    )
}

/** Caption for the own-dates switch, by whether the workout is in a series
 *  and whether the switch is on. */
fun onItsOwnLine(inSeries: Boolean, on: Boolean): String =
    when {
        // Cases are checked in order, so "on" wins first. For example, on and in a series gives
        // the "too" line, off and in a series gives "Open only where its series opens it.", and
        // off and in no series gives "Not open on its own."
        on && inSeries -> "Open in its series and on its own dates too."
        on -> "Open on its own."
        inSeries -> "Open only where its series opens it."
        else -> "Not open on its own."
    }

/**
 * Only exactly one result is singular. A losing count of 1 gives "The 1 result", and 0 gives "The
 * 0 results".
 */
fun decisionMessage(edit: ClubWorkoutEdit): String {
    val n = edit.losing
    val results = if (n == 1) "result" else "results"
    return "${edit.whatChanged}\n\nThe $n $results" +
        " already on the board stay there, and they were set against the old version \u2014 so the board stops comparing like with like.\n\nSaving as a new workout leaves this one, and its board, exactly as they are."
}

// Joins the placement ("Place 3 of 5") and the series' date range into one line.
fun placementLine(
    p: SeriesPlacement,
    schedule: ClubSchedule,
): String {
    // For example, position 3 with placeCount 5 gives "Place 3 of 5 · " plus the date range. With
    // no position only the range shows, and "The series' dates" replaces a null range.
    val parts = mutableListOf<String>()
    val position = p.position
    val placeCount = p.placeCount
    if (position != null) {
        parts += if (placeCount != null) "Place $position of $placeCount" else "Place $position"
    }
    parts += schedule.range(p.opensAt, p.closesAt) ?: "The series' dates"
    return parts.joinToString(" · ")
}

@Composable
internal fun PlacementRow(
    p: SeriesPlacement,
    series: SeriesSummary?,
    clubColour: String,
    schedule: ClubSchedule,
    onClick: () -> Unit,
) {
    // Falls back to the primary text colour when no colour comes from the string. The section
    // passes "" when the club has no colour.
    val brand = BrandColour.color(clubColour) ?: AppTheme.Palette.textPrimary
    // Null when the series is unknown; otherwise whether this placement keeps its own dates.
    val own = series?.let { p.hasOwnDates(it) }
    // The row responds to clicks only when its series is known; otherwise it looks the same but
    // does nothing.
    Row(
        modifier =
            Modifier
                .clickable(
                    enabled = series != null,
                    role = Role.Button,
                    onClick = onClick,
                )
                .clubMenuRow(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ClubMenuIconTile(icon = Lucide.Layers, tint = brand)
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline),
            horizontalAlignment = Alignment.Start,
        ) {
            AppText(p.seriesName, style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold))
            AppText(
                placementLine(p, schedule),
                style = AppTheme.Typography.caption.copy(fontFeatureSettings = "tnum"),
                color = AppTheme.Palette.textSecondary,
            )
        }
        // The "Own dates"/"Follows" badge appears only when the series is known.
        own?.let { isOwn ->
            AppText(
                text = if (isOwn) "Own dates" else "Follows",
                style = AppTheme.Typography.caption.copy(fontWeight = if (isOwn) FontWeight.SemiBold else FontWeight.Normal),
                color = if (isOwn) brand else AppTheme.Palette.textSecondary,
            )
        }
        NavigationChevron()
    }
}

/** Row that opens a dropdown of candidate series; dimmed when there are no candidates. */
@Composable
private fun AddToSeries(candidates: List<SeriesSummary>, enabled: Boolean, onPick: (UUID) -> Unit) {
    var open by remember { mutableStateOf(false) }
    // The row dims only when there are no candidates. While the runner is busy it keeps full
    // opacity but cannot be clicked.
    val usable = enabled && candidates.isNotEmpty()
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        AppInsertionRow(
            text = "Add to a series",
            modifier = Modifier
                .fillMaxWidth()
                .alpha(if (candidates.isEmpty()) AppTheme.Control.disabledOpacity else 1f)
                .clickable(enabled = usable, role = Role.Button) { open = true }
        )
        // Picking a series closes the menu before reporting its id.
        AppDropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            for (s in candidates) {
                ClubMenuItem(s.name) { open = false; onPick(s.id) }
            }
        }
    }
}

/** Finds the series with the given id, or null when none matches. */
fun seriesSummary(id: UUID, series: List<SeriesSummary>): SeriesSummary? =
    series.firstOrNull { it.id == id }

/** Persist the on-its-own flag, then show the workout the server returns. */
private suspend fun flagUpdateRequest(
    client: SyncClient,
    clubId: UUID,
    workout: ClubWorkoutItem,
    on: Boolean,
    fresh: MutableState<ClubWorkoutItem>,
) {
    // If the call throws, `fresh` is left as it was.
    val returned = client.setClubWorkoutOnItsOwn(clubId, workout.id, on)
    fresh.value = returned
}

/** Delete the workout from the club. */
private suspend fun manageSectionRemove(client: SyncClient, clubId: UUID, workout: ClubWorkoutItem) {
    client.deleteClubWorkout(clubId, workout.id)
}

/**
 * Run [change] and call [onRemoved] only once it has finished; a change that
 * throws never reaches [onRemoved].
 */
private suspend fun manageSectionRemoved(
    change: suspend () -> Unit,
    onRemoved: () -> Unit,
) {
    change()
    onRemoved()
}
