/*
 * Compose screens for running a club's series: a grouped list of live and archived series, a sheet
 * that creates a series, a series settings page, a sheet that places a workout into a series, and
 * a sheet that edits one workout's entry in a series. Reads go through SyncClient. The list hands
 * the chosen series, together with the club's workouts, to its caller through onOpenSeries. Each
 * write runs through an admin runner that exposes busy and error state, then either reloads the
 * list or reports back through onChanged, onCreated or onDone. Preview parameters replace the live
 * fetch, so the screens can be drawn without a client.
 */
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
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import app.zenmerex.android.sync.DayField
import app.zenmerex.android.sync.ReleaseMode
import app.zenmerex.android.sync.SeriesSchedule
import app.zenmerex.android.ui.shared.AskAndActSheetBody
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Plus
import java.time.LocalDate
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.semantics.Role
import app.zenmerex.android.ui.shared.AppInsertionRow
import app.zenmerex.android.ui.shared.AppTag
import app.zenmerex.android.ui.shared.NavigationChevron
import app.zenmerex.android.ui.shared.TagKind
import app.zenmerex.android.ui.shared.TagStyle
import app.zenmerex.android.ui.shared.appSectionBody
import java.time.Instant
import androidx.compose.foundation.layout.padding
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

/**
 * Lists the club's series in groups, adds an archived band, and asks before archiving a series.
 * The list loads on first composition, again whenever client, clubId or refreshKey changes, and
 * again after each successful archive. onChanged runs only after that reload, so the caller sees
 * the new state.
 */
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
    // Holds only live series, because archived ones are filtered out on fetch; the archived band
    // gets its rows from rememberArchivedSeries instead.
    var fetched by remember { mutableStateOf<List<SeriesSummary>>(emptyList()) }
    // Club workouts, fetched alongside the live series.
    var workouts by remember { mutableStateOf<List<ClubWorkoutItem>>(emptyList()) }
    // "now" used to split the series into groups.
    val now = BrandingPreviewGate.pinnedNow()
    // Holds the series waiting for the archive confirmation; any non-null value shows the dialog.
    var archiving by remember { mutableStateOf<SeriesSummary?>(null) }
    // Set once the first reload gets past the guard, so the empty-state text waits for a fetch
    // instead of flashing before one.
    var loaded by remember { mutableStateOf(false) }
    // Counts the reload calls that got past the guard.
    var reloads by remember { mutableStateOf(0) }
    val runner = rememberAdminRunner()

    // The club's recurring-rule schedule.
    val schedule by produceClubSchedule(client, clubId)

    // Archived series for the last band, obtained from the client rather than from the fetch in
    // reload.
    val archived = rememberArchivedSeries(client)

    // Fetches series first and then workouts, both inside runner.guard, and does nothing without a
    // client. With a preview and no client, neither loaded nor reloads changes.
    suspend fun reload() {
        if (client == null) return
        runner.guard {
            fetched = client.loadSeries(clubId).filter { !it.archived }
            workouts = client.loadClubWorkouts(clubId)
        }
        loaded = true
        reloads += 1
    }

    // Sends the archive flag for series id, and on success reloads before calling onChanged. In
    // the shown code only the confirmation dialog calls it, passing true.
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

    // Keyed on the same inputs reload depends on, so a new refreshKey from the caller forces a
    // refetch even when nothing else changed.
    LaunchedEffect(client, clubId, refreshKey) { reload() }

    // Shown series: the preview set when given, else the live fetch.
    val shown = previewSeries ?: fetched
    // Workouts to display: the preview workouts when given, else the live fetch.
    val shownWorkouts = previewWorkouts ?: workouts

    // ClubSurf is given no series link, and its feed slot holds the whole scrolling list.
    ClubSurf(
        seriesLink = null,
        showBottomBar = showBottomBar,
        feed = {
            LazyColumn {
                // Header: club name caption above the page title.
                bandedPlainRow(key = "head", first = false) {
                    // Club name as a caption, stacked above the page title.
                    Column(
                        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        AppText(clubName, style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold), color = AppTheme.Palette.textSecondary)
                        AppText("Manage series", style = AppTheme.Typography.pageTitle)
                    }
                }

                // Bands follow SeriesGroup's declaration order, and each series lands in the
                // single group that SeriesGroup.of picks for it at now. Example: if two series map
                // to the first entry and one maps to the third, two bands are drawn, with
                // subtitles "2" and "1".
                SeriesGroup.entries.forEach { group ->
                    val rows = shown.filter { SeriesGroup.of(it, now) == group }
                    // An empty group gets no band header at all.
                    if (rows.isEmpty()) return@forEach
                    // Section band with the row count as subtitle.
                    bandHeader(key = "band-${group.name}", title = group.title, subtitle = rows.size.toString())
                    // first is true only at index 0, so each band marks its own opening row.
                    rows.forEachIndexed { i, s ->
                        bandedRow(key = "series-${s.id}", first = i == 0) {
                            // Opening a series passes the workouts currently shown, preview or
                            // live, so the next page gets the same data the list used.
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

                // Example: a live screen with no series shows nothing until the first reload
                // finishes, while a preview with an empty list shows the text at once.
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
                    // The archived band stays last and is left out when nothing is archived.
                    bandHeader(key = "band-archived", title = "Archived", subtitle = archived.size.toString())
                    // Each archived row gets reload as a callback, so restoring a series can
                    // refresh the live groups above.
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

/**
 * Sheet body for creating a series: a name, plus a release mode and whatever schedule fields that
 * mode asks for. Create needs a non-blank name and a complete schedule. After creating, the sheet
 * pulls fresh club data and hands the matching series to onCreated.
 */
@Composable
fun NewSeriesSheetContent(
    clubId: UUID,
    onDismiss: () -> Unit,
    onCreated: (SeriesSummary) -> Unit,
    client: SyncClient? = null,
    modifier: Modifier = Modifier,
    initialName: String = "",
    initialMode: ReleaseMode? = null,
) {
    // Tracks busy and error for the create call; both are passed to the sheet body.
    val runner = rememberAdminRunner()
    var name by remember { mutableStateOf(initialName) }
    var mode by remember { mutableStateOf(initialMode) }
    // These fields keep their own state, so switching modes and back keeps whatever was typed.
    var firstOpens by remember { mutableStateOf<LocalDate?>(null) }
    // Sessions per week, set through SessionsPerWeekField.
    var cadence by remember { mutableStateOf<Int?>(null) }
    // Number of days before each session that entry opens.
    var openDays by remember { mutableStateOf<Int?>(null) }
    // Entry dates used by the RUNNING mode; a null date is sent as DayField.Keep.
    var opens by remember { mutableStateOf<LocalDate?>(null) }
    var closes by remember { mutableStateOf<LocalDate?>(null) }

    // No schedule until a release mode is picked; unset entry days are kept as they are.
    val schedule: SeriesSchedule? = mode?.let {
        // Rebuilt on every recomposition from the current field values.
        SeriesSchedule(
            it,
            firstOpens,
            cadence,
            openDays,
            opens?.let { DayField.Set(it) } ?: DayField.Keep,
            closes?.let { DayField.Set(it) } ?: DayField.Keep,
        )
    }
    // Example: a name of "  " fails; "Core" with no mode fails, because schedule is null and null
    // == true is false; "Core" with a complete schedule passes.
    val canCreate = name.isNotBlank() && schedule?.isComplete == true

    // Arguments are positional. The lambdas after onDismiss are, in order, the create action, the
    // name slot and the mode fields slot.
    AskAndActSheetBody(
        "New series",
        "",
        runner.error,
        null,
        "Create series",
        Lucide.Plus,
        !canCreate,
        runner.busy,
        "Cancel",
        true,
        onDismiss,
        {
            // With no mode picked there is nothing to send, so the lambda returns quietly.
            val sched = schedule ?: return@AskAndActSheetBody
            if (client == null) return@AskAndActSheetBody
            // Create and the follow-up fetch run as one job, so busy covers both.
            runner.run {
                // The name is trimmed first, so leading and trailing spaces aren't sent.
                val created = client.createClubSeries(clubId, SeriesCreate(name.trim(), sched))
                // Looks up the new series in the fresh pull by its root. If the pull returns null
                // or has no match, onCreated isn't called.
                pullFresh(client, clubId)?.series
                    ?.firstOrNull { it.root.equals(created.root) }
                    ?.let(onCreated)
                // The created value is the job's result.
                created
            }
        },
        {
            NameField(name) { name = it }
        },
        {
            // Picking a mode changes which fields appear below.
            ReleaseModeField(mode) { mode = it }
            when (mode) {
                // DATE asks for the first session, the weekly cadence and the number of lead days
                // before entry opens.
                ReleaseMode.DATE -> {
                    DateField("First session", firstOpens) { firstOpens = it }
                    SessionsPerWeekField(cadence) { cadence = it }
                    NonnegativeField("Days before sessions to open entry", openDays, { openDays = it }, italic = true)
                    Text(
                        "Entry opens/closes each turn this many days before the running session. Each session's row names the exact window.",
                        fontStyle = FontStyle.Italic,
                    )
                }
                // RUNNING asks only for the two entry dates; any other mode adds no fields.
                ReleaseMode.RUNNING -> {
                    DateField("Entry opens", opens) { opens = it }
                    DateField("Entry closes", closes) { closes = it }
                }
                else -> {}
            }
        },
        modifier,
    )
}

/**
 * Settings page for one series: a header with name, mode tag and subline, the release-mode
 * choices, a row to change the schedule, the workouts in the series, and an add row. Taps on this
 * page only set state: switching, editing, removing and adding record what the admin picked.
 */
@Composable
fun ClubSeriesAdminPage(
    summary: SeriesSummary,
    series: SeriesSummary,
    places: List<ClubWorkoutItem>,
    clubColour: String,
    onBack: () -> Unit,
    onChanged: () -> Unit,
) {
    // A series with no release mode is treated as Custom everywhere on this page.
    val mode = summary.releaseMode ?: ReleaseMode.Custom
    // Holds the mode the admin asked to switch to; when it equals the current mode, the request is
    // a reschedule.
    val switching = remember { mutableStateOf<ReleaseMode?>(null) }
    // Passed to each workout row, together with removing.
    val editing = remember { mutableStateOf<ClubWorkoutItem?>(null) }
    val adding = remember { mutableStateOf(false) }
    val removing = remember { mutableStateOf<ClubWorkoutItem?>(null) }
    // Built from the summary's stored schedule, and used by both the subline and each workout row.
    val schedule = ClubSchedule.from(summary.schedule)
    // Read again on every recomposition, then passed to each workout row.
    val now = Instant.now()
    // Built with onChanged; its busy flag disables the add row.
    val runner = AdminRunner(onChanged)

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
    ) {
        bandedPlainRow("head", first = false) {
            Column(
                verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
                horizontalAlignment = Alignment.Start,
            ) {
                AppText(
                    summary.name,
                    style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
                    color = AppTheme.Palette.inkMuted,
                )
                AppText("Series settings", style = AppTheme.Typography.pageTitle)
                AppTag(mode.label, kind = TagKind.Club(clubColour), style = TagStyle.Inline)
                AppText(
                    adminSeriesSubline(summary, mode, schedule),
                    style = AppTheme.Typography.subheadline,
                    color = AppTheme.Palette.textSecondary,
                )
            }
        }

        // Only Sequence and Custom are offered here, whatever the series' current mode is.
        bandHeader("Release", key = "band-release")
        listOf(ReleaseMode.Sequence, ReleaseMode.Custom).forEachIndexed { i, m ->
            bandedRow(key = "mode-${m.raw}", first = i == 0) {
                // Example: for a Custom series with canSwitchToSequence false, Custom is the
                // current row and Sequence is blocked with the results hint. With
                // canSwitchToSequence true, the Sequence row offers a switch instead.
                val current = m == mode
                // Switching to Sequence is blocked once its workouts have results.
                val blocked = !current && m == ReleaseMode.Sequence && !summary.canSwitchToSequence
                // Tapping the current mode does nothing. remember, keyed on current and m, keeps
                // the click lambda stable across recompositions.
                AdminChoiceRow(m.label, current, remember(current, m) { { if (!current) switching.value = m } },
                    hint = when {
                        current -> "Current"
                        blocked -> "Not once its workouts have results"
                        else -> "Switch — see what moves first"
                    },
                    blocked = blocked,
                )
            }
        }

        // Sets switching to the current mode, reusing the switch flow for rescheduling.
        bandedRow(key = "change-schedule") {
            Row(
                modifier = Modifier
                    .clickable(
                        role = Role.Button,
                        onClick = remember(mode) { { switching.value = mode } },
                    )
                    .clubMenuRow(),
                horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Sequence series word this as a rhythm; other modes word it as dates.
                AppText(
                    if (mode == ReleaseMode.Sequence) "Change the rhythm" else "Change the series' dates",
                    style = AppTheme.Typography.subheadline,
                    modifier = Modifier.weight(1f),
                )
                NavigationChevron()
            }
        }

        // The trailing count is left out when there are no workouts, rather than showing 0.
        bandHeader(
            "The workouts",
            trailing = places.size.takeIf { it > 0 }?.toString(),
            key = "band-places",
        )
        // Each row receives the schedule, now, and the editing and removing holders.
        places.forEachIndexed { i, item ->
            bandedRow(key = "place-${item.id}", first = i == 0) { placeRowContent(item, series, mode, now, schedule, summary, clubColour, editing, removing) }
        }
        // first is true only when no workout rows come before it, so with an empty list it opens
        // the band.
        bandedRow(key = "add-workout", first = places.isEmpty()) {
            Box(Modifier.fillMaxWidth().appSectionBody()) {
                // Disabled while the runner is busy.
                AppInsertionRow(
                    "Add workout",
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(
                            enabled = !runner.busy,
                            role = Role.Button,
                            onClick = remember { { adding.value = true } },
                        ),
                )
            }
        }
    }

}

/**
 * Body of the sheet that adds [workout] to [series]. Depending on the series' release mode it
 * asks for own dates or opens/closes dates; a workout on its own and in no series can be kept
 * unavailable, which starts as [keepOpenByDefault]. [timeZone] anchors the [ClubSchedule].
 */
@Composable
fun PlacementWhenSheetContent(
    clubId: UUID,
    workout: ClubWorkoutItem,
    series: SeriesSummary,
    place: Int?,
    onDismiss: () -> Unit,
    onDone: () -> Unit,
    client: SyncClient? = null,
    timeZone: String? = null,
    backTitle: String = "Cancel",
    modifier: Modifier = Modifier,
    keepOpenByDefault: Boolean = true,
) {
    // Its busy flag drives the confirm button, and AdminRunnerChrome at the end shows its state.
    val runner = rememberAdminRunner()
    // Remembered per timeZone only. It supplies the suggested opens and closes dates and the
    // keep-window check.
    val schedule =
        remember(timeZone) {
            ClubSchedule.of(clubId, timeZone)
        }
    // Used in Custom mode only: when true, the workout keeps its own dates and opens and closes
    // are not sent.
    var ownDates by remember { mutableStateOf(false) }
    // Stays null until the admin toggles it, so the default applies until then.
    var keepOpen by remember { mutableStateOf<Boolean?>(null) }
    // Only a workout on its own that sits in no series is asked whether to keep it unavailable.
    val asksAboutAlwaysOpen = workout.onItsOwn && isInNoSeries(workout)
    // Example: with keepOpenByDefault true and no toggle, keeping is true. One tap stores false in
    // keepOpen, and a second tap stores true.
    val keeping = keepOpen ?: keepOpenByDefault
    // Set only through the Opens and Closes chips below.
    var opens by remember { mutableStateOf<LocalDate?>(null) }
    var closes by remember { mutableStateOf<LocalDate?>(null) }
    // A missing release mode counts as Custom, matching the settings page.
    val mode = series.releaseMode ?: ReleaseMode.Custom
    // The workout's other, unarchived series.
    val others = (workout.series ?: emptyList()).filter { it.seriesId != series.id && !it.archived }
    // The same text serves as both the sheet title and the confirm label.
    val title = "Add to ${series.name}"
    // Confirm rules: any mode other than Custom is always allowed; Custom needs own dates or at
    // least one date. Example: Custom with opens set and closes null is enabled.
    AskAndActSheetBody(
        title,
        "",
        null,
        null,
        confirmTitle = "Add to ${series.name}",
        confirmIcon = Lucide.Plus,
        confirmEnabled = mode != ReleaseMode.Custom || ownDates || opens != null || closes != null,
        busy = runner.busy,
        backTitle = backTitle,
        onBack = onDismiss,
        onConfirm = {
            runner.act("Could not add to ${series.name}") {
                // Dates are sent only while own dates is off, and keepOpen counts only when the
                // question was asked. With no client the call is skipped, and onDone still runs.
                client?.placeWorkout(
                    clubId,
                    workout.workoutId,
                    series.id,
                    ownDates = ownDates,
                    opens = if (ownDates) null else opens,
                    closes = if (ownDates) null else closes,
                    keepOpen = asksAboutAlwaysOpen && keeping,
                )
                // Runs after placeWorkout returns, inside the act block.
                onDone()
            }
        },
        onToggleDestructive = null,
        destination = {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // Preview of the workout being placed, drawn at rest and with no date.
                WorkoutCard(
                    workout = workout,
                    name = workout.name,
                    logo = null,
                    state = CardState.REST,
                    showDate = false,
                )
                // The mode decides what the sheet asks; Automatic and any other remaining mode ask
                // nothing.
                when (mode) {
                    ReleaseMode.Custom -> {
                        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            Text(
                                "When would you like it to be available?",
                                style = MaterialTheme.typography.bodyLarge,
                                color = Color.WhiteSoft,
                            )
                            // Toggles ownDates; turning it on hides the date chips.
                            GoalSpecChip(
                                "On its own dates",
                                Lucide.CalendarSearch,
                                ownDates,
                                Color.Yellow,
                                185.dp,
                            ) { ownDates = !ownDates }
                            // Dates picked earlier stay in state while hidden, but they aren't
                            // sent while own dates is on.
                            if (!ownDates) {
                                // Opens and Closes side by side, each date under its chip.
                                val opensOpen = opens != null
                                val closesOpen = closes != null
                                // Each label shows the chosen day's prettyDate, or a placeholder
                                // when unset, and is highlighted once a date is set.
                                val opensDate =
                                    highlightedDateText(
                                        opens?.prettyDate ?: "Opens date",
                                        opensOpen,
                                    )
                                val closesDate =
                                    highlightedDateText(
                                        closes?.prettyDate ?: "Closes date",
                                        closesOpen,
                                    )
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // A tap fills opens from schedule.previousOpenDate() rather
                                    // than opening a date picker.
                                    InfoChip(
                                        AnnotatedString("Opens"),
                                        Lucide.CalendarPlus,
                                        onClick = { opens = schedule.previousOpenDate() },
                                        size = InfoChipSize.Card,
                                        small = true,
                                        modifier = Modifier.weight(1f),
                                    )
                                    // A tap fills closes from schedule.nextCloseDate().
                                    InfoChip(
                                        AnnotatedString("Closes"),
                                        Lucide.CalendarX,
                                        onClick = { closes = schedule.nextCloseDate() },
                                        size = InfoChipSize.Card,
                                        small = true,
                                        modifier = Modifier.weight(1f),
                                    )
                                }
                                // This second row only displays the chosen dates; its chips have
                                // no click handler.
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    InfoChip(
                                        opensDate,
                                        null,
                                        emphasize = opensOpen,
                                        size = InfoChipSize.Card,
                                        modifier = Modifier.weight(1f),
                                        contentModifier = Modifier.padding(horizontal = 8.dp),
                                    )
                                    InfoChip(
                                        closesDate,
                                        null,
                                        emphasize = closesOpen,
                                        size = InfoChipSize.Card,
                                        modifier = Modifier.weight(1f),
                                        contentModifier = Modifier.padding(horizontal = 8.dp),
                                    )
                                }
                            }
                        }
                    }
                    // Open mode shows either a note for a workout that is already released, or the
                    // keep-unavailable question.
                    ReleaseMode.Open -> {
                        Text(
                            "How to place a workout in ${series.name}",
                            style = MaterialTheme.typography.bodyLarge,
                            color = Color.WhiteSoft,
                        )
                        // A released workout only gets a note; the keep question isn't shown for
                        // it.
                        if (workout.released) {
                            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Icon(Lucide.Infinity, null, tint = Color.Yellow, modifier = Modifier.size(14.dp))
                                    Text(
                                        "Make available",
                                        style = MaterialTheme.typography.bodyMedium,
                                        color = Color.WhiteSoft,
                                    )
                                }
                                Text(
                                    "" + series.name + " runs forever, so make it available from now.",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = Color.OnSurfaceMuted,
                                    modifier = Modifier.padding(start = 24.dp),
                                )
                            }
                        } else if (asksAboutAlwaysOpen) {
                            // Tapping flips keeping through keepOpen. The value is sent only while
                            // asksAboutAlwaysOpen holds.
                            GoalSpecChip("Keep it unavailable", Lucide.CalendarOff, keeping, Color.Yellow, 185.dp) {
                                keepOpen = !keeping
                            }
                            if (keeping) {
                                Column(
                                    modifier = Modifier.padding(start = 24.dp),
                                    verticalArrangement = Arrangement.spacedBy(4.dp),
                                ) {
                                    Text(
                                        "Keep it unavailable until its already set dates.",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = Color.OnSurfaceMuted,
                                    )
                                    // The warning shows when the workout's ledger placement falls
                                    // inside the schedule's keep window.
                                    if (schedule.inKeepWindow(ledgerPlacement(workout))) {
                                        Text(
                                            "It's mid its gap days – making it available now.",
                                            style = MaterialTheme.typography.bodySmall,
                                            color = Color.Warning,
                                        )
                                    }
                                }
                            }
                        }
                    }
                    // Automatic series ask nothing here. Confirm is then always enabled.
                    ReleaseMode.Automatic -> {}
                    else -> {}
                }
                // Shown only when placing at a position and the workout also sits in other
                // unarchived series.
                if (place != null && others.isNotEmpty()) {
                    MoveLeaveLine(workout.name, others, series.name)
                }
            }
        },
        modifier = modifier,
    )
    // Drawn after the sheet body, so the runner's state appears over it.
    AdminRunnerChrome(runner, series.name)
}

/**
 * Sheet for one workout's entry in a series: choose whether it follows the series or keeps its own
 * dates, move it to a sibling's position, or remove it. Every change goes through placeWorkout
 * with a PlacementChange, and the runner passes a confirm value into each call. onDone runs once a
 * change completes.
 */
@Composable
internal fun SeriesEntrySheetContent(
    client: SyncClient?,
    clubId: UUID,
    workout: ClubWorkoutItem,
    series: SeriesSummary,
    mode: ReleaseMode,
    schedule: ClubSchedule,
    siblings: List<ClubWorkoutItem>,
    onDone: () -> Unit,
) {
    // Remembered with no key, so it survives series changes within this sheet.
    val runner = remember { AdminRunner() }
    // The workout's entry in this series, or null. While it is null, Save, the move buttons and
    // Remove are all disabled.
    val entry = remember(series.id) { entry(workout, series.id) }
    // Decides the placeLine wording used in the footer and in the When section.
    val pinned = workout.isPinned(series.id)
    // With no entry, a series whose effective release is Manual counts as having own dates.
    val hasOwnDates = entry?.hasOwnReleaseDates
        ?: (series.effectiveRelease() == ReleaseMode.Manual)
    // Starts as OwnDates or Follow according to hasOwnDates, and resets when series.id changes.
    val whenChoice = remember(series.id) {
        mutableStateOf(if (hasOwnDates) When.OwnDates else When.Follow)
    }
    // Starts from the entry's dates, or from today when there is no entry.
    val opens = remember(series.id) { mutableStateOf(entry?.let { seriesOpens(it) } ?: LocalDate.now()) }
    val closes = remember(series.id) { mutableStateOf(entry?.let { seriesCloses(it) } ?: LocalDate.now()) }
    val confirmsRemove = remember(series.id) { mutableStateOf(false) }
    val placeLine = if (pinned) "Pinned: on top and at the front" else "In the series, kept in date order"

    // Moves this workout to the position that `other` holds in the series.
    fun move(other: ClubWorkoutItem) {
        // Returns without a call when there is no client, or when the other workout has no entry
        // in this series.
        val api = client ?: return
        val target = entry(other, series.id)?.position ?: return
        // The runner supplies confirm, and onDone runs afterwards.
        runner.run(
            action = { confirm ->
                api.placeWorkout(
                    clubId, series.id, workout.id,
                    PlacementChange.Move(target), confirm,
                )
            },
            onDone = { onDone() },
        )
    }

    AdminActionSheet(
        title = series.name,
        footer = "$placeLine. Admins choose these after a workout is posted.",
        actions = {
            ClubMenuButton(
                label = "Save",
                systemImage = null,
                tint = AppTheme.Colors.primary,
                enabled = entry != null,
                onClick = {
                    val api = client ?: return@ClubMenuButton
                    val change = if (whenChoice.value == When.Follow) {
                        // Following the series sends only the mode.
                        PlacementChange.FollowSeries(mode)
                    } else if (!hasOwnDates) {
                        // The entry had no own dates before, so both days are written outright.
                        PlacementChange.Dates(
                            DayField.write(opens.value),
                            DayField.write(closes.value),
                        )
                    } else {
                        // The entry already had own dates, so each field is built from its stored
                        // time, the edited day and the schedule's zone.
                        PlacementChange.Dates(
                            DayField.change(entry?.opensAt, opens.value, schedule.zone),
                            DayField.change(entry?.closesAt, closes.value, schedule.zone),
                        )
                    }
                    runner.run(
                        action = { confirm -> api.placeWorkout(clubId, series.id, workout.id, change, confirm) },
                        onDone = { onDone() },
                    )
                },
            )
        },
    ) {
        // bleed widens the column past the sheet's padding.
        Column(Modifier.bleed(AppTheme.Spacing.md)) {
            ClubMenuSection(
                name = "When",
                footer = placeLine,
            ) {
                // The picker writes picks and edited dates straight into the state holders above.
                WhenPicker(
                    mode = mode,
                    schedule = schedule,
                    series = series,
                    hasOwnDates = hasOwnDates,
                    entry = entry,
                    whenChoice = whenChoice.value,
                    onPick = { whenChoice.value = it },
                    opens = opens.value,
                    onOpens = { opens.value = it },
                    closes = closes.value,
                    onCloses = { closes.value = it },
                )
            }
            ClubMenuSection(null, Modifier.padding(top = AppTheme.Spacing.md)) {
                // Move buttons appear only when there are at least two siblings.
                if (siblings.size > 1) {
                    siblings.forEach { other ->
                        ClubMenuButton(
                            label = other.title,
                            systemImage = "arrow.right",
                            tint = AppTheme.Colors.primary,
                            enabled = entry != null,
                            onClick = { move(other) },
                        )
                    }
                }
                // Asks for confirmation instead of removing at once.
                ClubMenuButton(
                    label = "Remove from this series",
                    systemImage = "trash",
                    tint = Color(0xFFB3261E),
                    enabled = entry != null,
                    onClick = { confirmsRemove.value = true },
                )
            }
        }
    }

    // The dialog closes before the remove is queued through the runner.
    if (confirmsRemove.value) {
        ConfirmDeleteDialog(
            title = "Remove from this series?",
            body = null,
            onConfirm = {
                confirmsRemove.value = false
                val api = client ?: return@ConfirmDeleteDialog
                runner.run(
                    action = { confirm ->
                        api.placeWorkout(clubId, series.id, workout.id, PlacementChange.Remove, confirm)
                    },
                    onDone = { onDone() },
                )
            },
            onDismiss = { confirmsRemove.value = false },
        )
    }
}
