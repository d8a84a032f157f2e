/*
 * Renders the management screen for a club's workouts as one banded lazy list, and builds the row
 * for each workout in it. `shown` supplies the workout rows and the count in the band header,
 * while `workouts` is only checked for null to decide whether the empty message may appear. Every
 * action leaves through a callback (`onOpen`, `onNewWorkout`, `onCopy`), so the caller owns all
 * changes to the data. `busy` disables the two insertion rows. The add-from-my-templates menu
 * keeps its own open flag in composition state.
 */
package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.ui.shared.AppDropdownMenu
import app.zenmerex.android.ui.shared.AppInsertionRow
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.bandHeader
import app.zenmerex.android.ui.shared.bandedPlainRow
import app.zenmerex.android.ui.shared.bandedRow

// The workouts management view is a banded list: the heading, the club's workouts,
// the new-workout row and the add-from-my-templates menu.
@Composable
private fun ClubWorkoutsManageView(
    clubName: String,
    shown: List<ClubWorkoutItem>,
    workouts: List<ClubWorkoutItem>?,
    mine: List<WorkoutTemplate>,
    clubColour: String,
    busy: Boolean,
    onBack: () -> Unit,
    onOpen: (ClubWorkoutItem) -> Unit,
    onNewWorkout: () -> Unit,
    onCopy: (WorkoutTemplate) -> Unit,
) {
    TranslucentScaffold(
        title = "Workouts",
        onBack = onBack,
        modifier = Modifier.fillMaxSize(),
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Header band.
            bandedPlainRow("head", alternationEven = false) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro),
                    horizontalAlignment = Alignment.Start,
                ) {
                    AppText(
                        text = clubName,
                        style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
                        color = AppTheme.Palette.textSecondary,
                    )
                    AppText(
                        text = "Manage workouts",
                        style = AppTheme.Typography.pageTitle,
                    )
                }
            }

            // `trailing` is null rather than "0" when `shown` is empty; with three workouts shown
            // it is "3".
            bandHeader(
                text = "Workouts",
                trailing = shown.takeIf { it.isNotEmpty() }?.count()?.toString(),
                id = "band-workouts",
            )
            // The empty message needs both an empty `shown` and a non-null `workouts`. While
            // `workouts` is null and nothing is shown, this band has only its header.
            if (shown.isEmpty() && workouts != null) {
                bandedPlainRow("empty", alternationEven = false) { EmptyWorkoutsRow() }
            }
            // Only the first workout row passes `alternationEven = true`; every later row passes
            // false.
            shown.forEachIndexed { index, w ->
                bandedRow(id = "workout-" + w.id, alternationEven = index == 0) {
                    clubWorkoutRow(w, clubColour, onOpen)
                }
            }
            // The new-workout row takes the `true` flag only when there are no workout rows above
            // it. The empty message is a plain row and does not count here.
            bandedRow(id = "new-workout", alternationEven = shown.isEmpty()) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.sm),
                    contentAlignment = Alignment.TopStart,
                ) {
                    AppInsertionRow(
                        title = "New workout",
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(enabled = !busy, role = Role.Button, onClick = onNewWorkout),
                    )
                }
            }
            // The add-mine row is left out entirely when the user has no templates, so the menu
            // can never open empty.
            if (mine.isNotEmpty()) {
                bandedRow(id = "add-mine") {
                    // The flag is remembered inside this row's content. It survives recomposition
                    // but starts closed again if the row leaves composition.
                    var open by remember { mutableStateOf(false) }
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.sm),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        AppInsertionRow(
                            title = "Add one of my own",
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(enabled = !busy, role = Role.Button, onClick = { open = true }),
                        )
                        AppDropdownMenu(
                            expanded = open,
                            onDismissRequest = { open = false },
                        ) {
                            // Each template becomes one item, and a blank title is shown as
                            // "Untitled". A pick calls `onCopy` first and then closes the menu.
                            mine.forEach { w ->
                                ClubMenuItem(
                                    text = w.title.ifEmpty { "Untitled" },
                                    onClick = {
                                        onCopy(w)
                                        open = false
                                    },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Row for a club workout in the management list: an optional modality chip in the
 * club colour, the title with its dose, and the notes beneath. Tapping opens it.
 */
@Composable
private fun clubWorkoutRow(w: ClubWorkoutItem, clubColour: String, onOpen: (ClubWorkoutItem) -> Unit) {
    // An empty modality string is treated like null, so the chip is skipped in both cases.
    val modality = w.modality?.takeIf { it.isNotEmpty() }
    // Accessibility: name and dose both, so a screen reader never loses the dose.
    val dose = buildStatsA11yLabel(w)
    // The label joins the title (or "Workout" when the title is blank) and the dose with a comma.
    // When the dose label is empty, the label is just the title.
    val a11y = if (dose.isNotEmpty()) "${w.title.ifEmpty { "Workout" }}, $dose"
               else w.title.ifEmpty { "Workout" }
    // `clickable` comes before `padding` in the chain, so the padded margin is also inside the
    // touch target.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            // The whole row opens the workout.
            .clickable(role = Role.Button, onClickLabel = a11y) { onOpen(w) }
            .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.sm),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro),
    ) {
        // `hero = false` selects the chip's list form rather than its hero form, coloured with the
        // club colour.
        if (modality != null) ModalityChip(modality, clubColour, hero = false)
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        ) {
            // `weight(1f, fill = false)` lets a long title shrink and end in an ellipsis so
            // `AssignedStats` keeps its room, while a short title does not stretch across the row.
            AppText(
                text = w.title.ifEmpty { "Workout" },
                style = AppTheme.Typography.listRow,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false),
            )
            // Dose on the title line.
            AssignedStats(w)
        }
        // The notes line appears only when notes exist. It has no `maxLines`, so long notes wrap
        // in full.
        if (w.notes.isNotEmpty()) {
            AppText(
                text = w.notes,
                style = AppTheme.Typography.secondary,
                color = AppTheme.Palette.textSecondary,
            )
        }
    }
}

/** Shown when the club has no workouts. */
@Composable
private fun EmptyWorkoutsRow() {
    // The padding matches the md/sm insets of the other rows, so this message lines up with them.
    AppText(
        text = "No workouts defined yet",
        style = AppTheme.Typography.secondary,
        color = AppTheme.Palette.textSecondary,
        modifier = Modifier.fillMaxWidth().padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.sm),
    )
}
