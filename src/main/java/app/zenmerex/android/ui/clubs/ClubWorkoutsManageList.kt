/*
 * Emits the admin's club-workout list as lazy-list items: a title head, a counted "Workouts" band
 * header, an empty state, one row per workout, a new-workout row and an optional copy row with a
 * dropdown. The caller owns all data and actions; this code only lays out rows and forwards taps
 * to onOpen, onNewWorkout and onCopy. While busy is true, both insertion rows ignore taps. Rows
 * carry string keys such as "workout-<id>", so the lazy list can keep each row's state tied to its
 * workout across reloads.
 */
package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.ui.shared.AppDropdownMenu
import app.zenmerex.android.ui.shared.AppInsertionRow
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.EmptyStateView
import app.zenmerex.android.ui.shared.bandedPlainRow
import app.zenmerex.android.ui.shared.bandedRow
import app.zenmerex.android.ui.shared.menuHeader
import com.composables.icons.lucide.LayoutList
import com.composables.icons.lucide.Lucide

/**
 * The club's workouts for its admins: the head, one row per workout (hidden ones too, dimmed),
 * the new-workout row and — when the admin has workouts of their own — the row that copies one
 * into the club. [workouts] is null while the list loads, so no empty state shows yet.
 */
internal fun LazyListScope.clubWorkoutsManageView(
    items: List<ClubWorkoutItem>,
    workouts: List<ClubWorkoutItem>?,
    mine: List<WorkoutTemplate>,
    clubName: String,
    clubColour: String?,
    onOpen: (ClubWorkoutItem) -> Unit,
    busy: Boolean,
    onNewWorkout: () -> Unit,
    onCopy: (WorkoutTemplate) -> Unit,
) {
    clubPageHead {
        Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro)) {
            AppText(
                text = clubName,
                style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
                color = AppTheme.Palette.inkMuted,
            )
            AppText(text = "Manage workouts", style = AppTheme.Typography.pageTitle)
        }
    }
    // The count is passed only for a non-empty list, so an empty club shows no "0"; three workouts
    // give "3".
    menuHeader("Workouts", items.takeIf { it.isNotEmpty() }?.size?.toString(), "band-workouts")
    // Needs both conditions: items empty and workouts non-null, so nothing shows during the load,
    // when workouts is still null.
    if (items.isEmpty() && workouts != null) {
        bandedPlainRow("empty") {
            EmptyStateView(
                icon = Lucide.LayoutList,
                title = "No club workouts yet.",
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
    // Only the first workout row (i == 0) draws a leading rule.
    items.forEachIndexed { i, w ->
        bandedRow("workout-${w.id}", leadingRule = i == 0) {
            // The inspect lambda is remembered per workout and onOpen, so a recomposition with the
            // same values reuses the same callback.
            ClubWorkoutOverviewRow(
                template = w.asTemplate(),
                overview = manageOverview(w),
                brandColour = clubColour,
                onInspect = remember(w, onOpen) { { onOpen(w) } },
            )
        }
    }
    // With no workout rows above it, this row becomes the first in the band and draws the leading
    // rule itself.
    bandedRow("new-workout", leadingRule = items.isEmpty()) {
        AppInsertionRow(
            "New workout",
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = !busy, role = Role.Button, onClick = onNewWorkout)
                .clubMenuRow(),
        )
    }
    // Only an admin with workouts of their own gets the copy row.
    if (mine.isNotEmpty()) {
        bandedRow("add-mine") {
            // Menu visibility is local to this row; it opens on tap and closes on dismiss or after
            // a pick.
            var open by remember { mutableStateOf(false) }
            Box {
                AppInsertionRow(
                    "Add one of my own",
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = !busy, role = Role.Button) { open = true }
                        .clubMenuRow(),
                )
                AppDropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                    // An untitled workout is listed as "Untitled".
                    mine.forEach { t ->
                        ClubMenuItem(t.title.ifEmpty { "Untitled" }) {
                            // The menu closes before the chosen template goes to onCopy.
                            open = false
                            onCopy(t)
                        }
                    }
                }
            }
        }
    }
}
