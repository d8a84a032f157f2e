package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import app.zenmerex.android.sync.DayField
import app.zenmerex.android.sync.ReleaseMode
import app.zenmerex.android.sync.SchedulePreview
import app.zenmerex.android.sync.SeriesSchedule
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AskAndActSheetBody
import com.composables.icons.lucide.Check
import com.composables.icons.lucide.Eye
import com.composables.icons.lucide.Lucide
import java.time.LocalDate
import java.util.UUID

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
    val runner = rememberAdminRunner()
    // `schedule` resolves the club's zone once per time zone.
    val schedule = remember(timeZone) {
        ClubSchedule.of(
            clubId,
            timeZone,
        )
    }
    // Rhythm fields start empty for every target. Only Custom prefills its dates.
    var firstOpens by remember { mutableStateOf<LocalDate?>(null) }
    var cadence by remember { mutableStateOf<Int?>(null) }
    var openDays by remember { mutableStateOf<Int?>(null) }
    // A Custom target starts from the series' current dates, in the club's calendar.
    var opens by remember {
        mutableStateOf(
            (series.opensAt.takeIf {
                target == ReleaseMode.Custom
            })?.let(schedule::localDate),
        )
    }
    var closes by remember {
        mutableStateOf(
            (series.closesAt.takeIf {
                target == ReleaseMode.Custom
            })?.let(schedule::localDate),
        )
    }
    // A change waits here until the server lists what moves and what empties — then the member commits it,
    // from the same change they previewed.
    var preview: SchedulePreview? by remember { mutableStateOf(previewPreview) }

    // A series with no release mode counts as Custom, so choosing Custom for it edits dates rather
    // than switching modes.
    val isSwitch = target != (series.releaseMode ?: ReleaseMode.Custom)
    val change = SeriesSchedule(
        target,
        firstOpens,
        cadence,
        openDays,
        DayField.change(series.opensAt, opens, schedule.zone),
        DayField.change(series.closesAt, closes, schedule.zone),
    )
    val title = when {
        isSwitch -> "Switch to " + target.label
        target == ReleaseMode.Sequence -> "Change the rhythm"
        else -> "Change the series' dates"
    }

    val p = preview
    if (p == null) {
        AskAndActSheetBody(
            title, "", null, null, "See what changes", Lucide.Eye, !change.isComplete(), runner.busy, "Cancel",
            onDismiss = onDismiss,
            onConfirm = {
                runner.run {
                    // With no client this assigns null, so the sheet stays on the form instead of
                    // reaching the confirm step.
                    preview = client?.previewSchedule(clubId, series.id, change)
                }
            },
            secondaryAction = null,
            content = {
                ScheduleChangeForm(
                    target = target,
                    firstOpens = firstOpens, onFirstOpens = { firstOpens = it },
                    cadence = cadence, onCadence = { cadence = it },
                    openDays = openDays, onOpenDays = { openDays = it },
                    opens = opens, onOpens = { opens = it },
                    closes = closes, onCloses = { closes = it },
                )
            },
            modifier = modifier,
        )
    } else {
        // Back only clears the preview. The form state above is kept, so the member returns to
        // their edits.
        AskAndActSheetBody(
            title, "", if (p.allowed) null else p.reason, null, if (isSwitch) "Switch" else "Save", Lucide.Check,
            !p.allowed, runner.busy, "Back",
            onDismiss = { preview = null },
            onConfirm = {
                runner.run {
                    // The commit sends the previewed result together with the change. The form is
                    // hidden while a preview shows, so this change is the one that was previewed.
                    client?.updateSchedule(clubId, series.id, change, p)
                    // onDone runs only after updateSchedule returns, inside the runner.
                    onDone()
                }
            },
            secondaryAction = null,
            content = {
                // Only an allowed change lists what it moves and what it drops.
                if (p.allowed) {
                    Column(Modifier.bleed(AppTheme.Spacing.md)) {
                        ClubMenuSection(
                            "Dates that change",
                            count = if (p.changes.isEmpty()) null else p.changes.size.toString(),
                        ) {
                            if (p.changes.isEmpty()) {
                                AppText(
                                    "No workout's dates change.",
                                    Modifier.clubMenuRow(),
                                    AppTheme.Typography.subheadline,
                                    AppTheme.Palette.textSecondary,
                                )
                            }
                            p.changes.forEachIndexed { i, c ->
                                if (i > 0) ClubMenuDivider()
                                ChangeRow(c, schedule)
                            }
                        }
                        // The drops section is left out entirely when nothing stops counting.
                        if (p.drops.isNotEmpty()) {
                            ClubMenuSection("Results that stop counting", count = p.drops.size.toString()) {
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
    // Shown in both stages, so runner progress and errors appear whichever body is up.
    AdminRunnerChrome(runner, series.name)
}
