package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.DayField
import app.zenmerex.android.sync.PlacementChange
import app.zenmerex.android.sync.ReleaseMode
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.ui.shared.AppTheme
import java.time.LocalDate
import java.util.UUID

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
    // A single runner is kept for the life of the sheet, whichever series is shown.
    val runner = remember { AdminRunner() }
    // Keyed on series.id, so the entry is looked up again when the sheet switches series. A null
    // entry disables Save, every move button and Remove.
    val entry = remember(series.id) { entry(workout, series.id) }
    val pinned = workout.isPinned(series.id)
    // With no entry, the sheet treats the workout as having its own dates only when the series'
    // effective release is Manual.
    val hasOwnDates = entry?.hasOwnReleaseDates
        ?: (series.effectiveRelease() == ReleaseMode.Manual)
    // This is keyed on series.id like the dates below, so picking another series resets the
    // choice.
    val whenChoice = remember(series.id) {
        mutableStateOf(if (hasOwnDates) When.OwnDates else When.Follow)
    }
    // With no entry, both pickers start at today's local date.
    val opens = remember(series.id) { mutableStateOf(entry?.let { seriesOpens(it) } ?: LocalDate.now()) }
    val closes = remember(series.id) { mutableStateOf(entry?.let { seriesCloses(it) } ?: LocalDate.now()) }
    val confirmsRemove = remember(series.id) { mutableStateOf(false) }
    val placeLine = if (pinned) "Pinned: on top and at the front" else "In the series, kept in date order"

    // Moves this workout to the position that `other` holds in the series.
    fun move(other: ClubWorkoutItem) {
        val api = client ?: return
        // This does nothing without a client, or when `other` has no position in this series.
        val target = entry(other, series.id)?.position ?: return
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
                        PlacementChange.FollowSeries(mode)
                    } else if (!hasOwnDates) {
                        PlacementChange.Dates(
                            DayField.write(opens.value),
                            DayField.write(closes.value),
                        )
                    } else {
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
        Column(Modifier.bleed(AppTheme.Spacing.md)) {
            ClubMenuSection(
                name = "When",
                footer = placeLine,
            ) {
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
                // The move list is hidden when there is at most one sibling.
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
