package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.ReleaseMode
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.SegmentPair
import com.composables.icons.lucide.ArrowDown
import com.composables.icons.lucide.ArrowUp
import com.composables.icons.lucide.CircleMinus
import com.composables.icons.lucide.Lucide
import java.time.LocalDate
import java.util.UUID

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
    if (whenChoice.value == When.Own) {
        ClubMenuDivider()
        // Own dates replace the series note with editable open and close rows.
        WindowRows(opens.value, { opens.value = it }, closes.value, { closes.value = it })
    } else {
        // Tells which dates the entry takes while it follows the series.
        val note = when {
            // Custom mode always shows the series' own window; when schedule.range returns null,
            // the fallback text is used instead.
            mode == ReleaseMode.Custom ->
                schedule.range(series.opensAt, series.closesAt)?.let { "The series' dates · $it" }
                    ?: "Open for as long as the series"
            // Own dates exist but Follow is chosen, so saving would drop them.
            hasOwnDates -> "Back on the series' rhythm"
            else -> entry?.let { schedule.range(it.opensAt, it.closesAt) }
        }
        // With no entry, or no range for its dates, the note is null and neither divider nor text
        // appears.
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
    siblings: List<ClubSeriesEntry>,
    mode: ReleaseMode,
    workout: ClubWorkoutItem,
    client: SyncClient?,
    clubId: UUID,
    onDone: () -> Unit,
    confirmsRemove: MutableState<Boolean>,
) {
    // true asks for the earlier neighbour; when there is none, the row and its divider are left
    // out.
    seriesEntryNeighbour(entry, siblings, mode, workout, series, true)?.let { earlier ->
        ClubSettingRow(
            "Move earlier",
            Lucide.ArrowUp,
            { moveSeriesEntry(client, series, runner, clubId, workout, onDone, earlier) },
            subtitle = "Swap with ${earlier.title}",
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
            subtitle = "Swap with ${later.title}",
            accessory = ClubRowAccessory.None,
            enabled = !runner.busy,
        )
        ClubMenuDivider()
    }
    // This only asks for confirmation; seriesEntryConfirmRemoval does the removal.
    ClubSettingRow(
        "Remove from ${series.name}",
        Lucide.CircleMinus,
        { confirmsRemove.value = true },
        accessory = ClubRowAccessory.None,
        enabled = !runner.busy,
        tint = AppTheme.Palette.error,
        emphasized = false,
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
    // The flag is cleared before the client check, so the confirmation closes even when no request
    // can be sent.
    confirmsRemove.value = false
    // Without a client nothing is removed and onDone is never called.
    val api = client ?: return
    runner.run({ api.removeSeriesWorkout(clubId, series, workout) }, { onDone() })
}
