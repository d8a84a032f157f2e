/*
 * Builds the rows of a club workout's manage sheet as items in a lazy list. The rows run in this
 * order: where the workout is shown, an on-its-own toggle, an add-series item, the plan and live
 * settings for workouts that are not a grand prix, then a remove button and a footnote. All
 * editing state lives in MutableState objects that the caller owns and passes in, and small getter
 * and setter helpers read and write their values. Tapping a placement stores its series id in the
 * editing state. The remove button only raises a confirmation flag.
 */
package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.SeriesPlacement
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.ButtonVariant
import app.zenmerex.android.ui.shared.bandedRow
import app.zenmerex.android.ui.shared.menuHeader
import app.zenmerex.android.ui.shared.menuPageHead
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.SlidersHorizontal
import java.util.UUID

/**
 * Each getter and setter pair reads or assigns the state's value directly, so composables reading
 * that state recompose after a write.
 */
private fun freshWorkout(state: MutableState<ClubWorkoutItem>): ClubWorkoutItem = state.value

private fun setFreshWorkout(
    state: MutableState<ClubWorkoutItem>,
    value: ClubWorkoutItem,
) {
    state.value = value
}

private fun fetchedSeries(state: MutableState<List<SeriesSummary>>): List<SeriesSummary> =
    state.value

private fun setFetchedSeries(
    state: MutableState<List<SeriesSummary>>,
    value: List<SeriesSummary>,
) {
    state.value = value
}

private fun editingId(state: MutableState<UUID?>): UUID? = state.value

private fun setEditingId(
    state: MutableState<UUID?>,
    value: UUID?,
) {
    state.value = value
}

private fun addingId(state: MutableState<UUID?>): UUID? = state.value

private fun setAddingId(
    state: MutableState<UUID?>,
    value: UUID?,
) {
    state.value = value
}

private fun confirmsRemove(state: MutableState<Boolean>): Boolean = state.value

private fun setConfirmsRemove(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun refreshCount(state: MutableState<Int>): Int = state.value

private fun setRefreshCount(
    state: MutableState<Int>,
    value: Int,
) {
    state.value = value
}

/** The summary for the series [id] among the shown series. */
private fun List<SeriesSummary>.summaryFor(id: UUID): SeriesSummary? = seriesSummary(id, this)

// The manage sheet's rows, one band after another.

internal fun LazyListScope.manageSectionItems(
    head: (@Composable () -> Unit)?,
    shownCount: Int,
    placements: List<SeriesPlacement>,
    shown: ClubWorkoutItem,
    live: ClubLiveAdmin,
    clubColour: String,
    schedule: ClubSchedule,
    shownSeries: List<SeriesSummary>,
    editing: MutableState<UUID?>,
    runner: AdminRunner,
    client: SyncClient?,
    fresh: MutableState<ClubWorkoutItem>,
    clubId: UUID,
    workout: ClubWorkoutItem,
    onChanged: (ClubWorkoutItem) -> Unit,
    candidates: List<SeriesSummary>,
    adding: MutableState<UUID?>,
    onEdit: ((WorkoutTemplate) -> Unit)?,
    confirmsRemove: MutableState<Boolean>,
) {
    // The page head is added only when a head composable is given.
    head?.let { menuPageHead("head", head) }
    // ── Where it's shown ───────────────────────────────────────────────
    menuHeader("Shown in", if (shownCount == 0) "Hidden" else "$shownCount", "band-shown-in")
    // When the workout is hidden, this single row carries the band's leading rule.
    if (shownCount == 0) bandedRow("hidden", leadingRule = true) { NoSeriesLine() }
    // Only the first placement draws a leading rule, and only when something is shown. Keys embed
    // the series id, so each series id must appear at most once for the lazy list keys to stay
    // unique.
    placements.forEachIndexed { i, placement ->
        bandedRow("placement-${placement.seriesId}", leadingRule = i == 0 && shownCount > 0) {
            placementItem(placement, clubColour, schedule, shownSeries, editing)
        }
    }
    // Whether the workout shows its own plan rather than its place in a series.
    bandedRow("on-its-own", leadingRule = shownCount > 0 && placements.isEmpty()) {
        // The toggle is disabled while the runner is busy.
        AdminToggleRow(
            "On its own",
            onItsOwnLine(placements.isNotEmpty(), shown.onItsOwn),
            shown.onItsOwn,
            !runner.busy,
            remember(client, runner, fresh, clubId, workout, onChanged) {
                { on: Boolean ->
                    runFlagUpdate(client, runner, onChanged, clubId, workout, fresh, on)
                }
            },
        )
    }
    item(key = "add") { addSeriesItem(candidates, runner, adding) }
    // Grand prix workouts skip both the plan band and the live settings.
    if (!shown.isGrandPrix) {
        // The plan, and the live settings below it.
        menuHeader("The plan", null, "band-plan")
        bandedRow("edit", leadingRule = true) {
            ClubSettingRow(
                title = "Edit the workout",
                icon = Lucide.SlidersHorizontal,
                onClick =
                    remember(onEdit, shown) {
                        { onEdit?.invoke(shown.asTemplate()) }
                    },
                detail = "Name and plan",
                enabled = !runner.busy && onEdit != null,
            )
        }
        clubLiveAdminSection(live)
    }
    item(key = "remove") {
        AppButton(
            text = "Remove from the club",
            onClick = remember { { setConfirmsRemove(confirmsRemove, true) } },
            variant = ButtonVariant.Danger,
            fullWidth = true,
            enabled = !runner.busy,
            modifier =
                Modifier.padding(horizontal = AppTheme.Spacing.md).padding(
                    top = AppTheme.Spacing.lg,
                ),
        )
    }
    item(key = "foot") { MenuFootnote(AdminFootnote) }
}

/**
 * Renders one placement row and opens that series for editing when tapped.
 */
@Composable
private fun placementItem(
    p: SeriesPlacement,
    clubColour: String,
    schedule: ClubSchedule,
    shownSeries: List<SeriesSummary>,
    editing: MutableState<UUID?>,
) {
    // The summary is null when the placement's series is not among the shown series.
    val sum = shownSeries.summaryFor(p.seriesId)
    // The lambda is keyed on the placement, so it writes the current series id into the editing
    // state.
    val openThisOne = remember(p) { { setEditingId(editing, p.seriesId) } }
    PlacementRow(p, sum, clubColour, schedule, openThisOne)
}
