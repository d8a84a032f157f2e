package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import app.zenmerex.android.sync.ReleaseMode
import app.zenmerex.android.sync.SchedulePreview
import app.zenmerex.android.sync.SeriesSchedule
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.ui.shared.AppTheme
import java.time.LocalDate
import java.util.UUID

/**
 * Body of the schedule change sheet: the rhythm rows for a sequenced series,
 * otherwise the series' optional opening and closing dates.
 */
@Composable
fun ScheduleChangeSheetColumn(
    target: app.zenmerex.android.sync.ReleaseMode,
    firstOpens: androidx.compose.runtime.MutableState<java.time.LocalDate>,
    cadence: androidx.compose.runtime.MutableState<Int?>,
    openDays: androidx.compose.runtime.MutableState<Int?>,
    opens: androidx.compose.runtime.MutableState<java.time.LocalDate>,
    closes: androidx.compose.runtime.MutableState<java.time.LocalDate>,
) {
    Column(
        modifier = Modifier.bleed(AppTheme.Spacing.md),
    ) {
        // Every mode other than Sequence gets the date rows. The state behind the hidden rows is
        // not reset, so switching back restores earlier entries.
        if (target == ReleaseMode.Sequence) {
            ClubMenuSection("One at a time") {
                RhythmRows(firstOpens.value, { firstOpens.value = it }, cadence.value, { cadence.value = it }, openDays.value, { openDays.value = it })
            }
        } else {
            ClubMenuSection("The series' dates", trailing = "optional") {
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
    // Without a client the preview keeps its previous value.
    val c = client ?: return
    runner.run {
        preview.value = c.previewSeriesSchedule(clubId, series.id, change)
    }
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
    // Without a client nothing is sent and onDone is never called here.
    val c = client ?: return
    // True only when the preview passed in had at least one drop. It comes from that preview
    // rather than a fresh fetch, so the flag matches what the admin saw.
    val seen = preview.drops.isNotEmpty()
    runner.run({
        c.updateSeriesSchedule(clubId, series.id, change, seenImpact = seen)
    }, onDone = { onDone() })
}
