package app.zenmerex.android.ui.library

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

import app.zenmerex.android.domain.EffortAdjustment
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.MetricDisplay
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.ButtonSize
import app.zenmerex.android.ui.shared.ButtonVariant
import app.zenmerex.android.ui.shared.ChipPicker
import app.zenmerex.android.ui.shared.EmptyStateView
import app.zenmerex.android.ui.shared.HairlineDivider
import app.zenmerex.android.ui.shared.JustRowRow
import app.zenmerex.android.ui.shared.ListNoticeRow
import app.zenmerex.android.ui.shared.PlanlessRowView
import app.zenmerex.android.ui.shared.Spinner
import app.zenmerex.android.ui.shared.ScreenHeaderRow
import app.zenmerex.android.ui.shared.SectionBand
import app.zenmerex.android.ui.shared.WorkoutRowView
import app.zenmerex.android.ui.shared.appGround
import app.zenmerex.android.ui.shared.appListBand
import app.zenmerex.android.ui.shared.errorFootnoteOverlay
import app.zenmerex.android.ui.shared.LocalLandscapeLayout

import com.composables.icons.lucide.LayoutList
import com.composables.icons.lucide.Lucide

import java.util.UUID

/**
 * The workout-library list: the pinned top block ("Just row" and, on a cold start, the
 * "Nothing of your own yet" notice), the optional "No 5 km benchmark on record" notice,
 * then the workout rows grouped into sections.
 *
 * Tapping a row expands it inline; many rows can be open at once.
 *
 * @param headerTrailing Optional trailing header slot. In landscape, when the filter bar
 * shows, it shares one header row with the source chips; otherwise it sits in its own
 * "Workouts" header row.
 * @param isLoadingSources Shows a spinner in the chip row's trailing slot.
 * @param initialSource The source tab selected at first; the default shows every source.
 * @param onInspect Called to inspect a workout row.
 */
@Composable
fun LibraryView(
    state: WorkoutListState,
    modifier: Modifier = Modifier,
    pb5kSeconds: Int? = null,
    pb5kFor: ((ErgType) -> Int?)? = null,
    display: MetricDisplay = MetricDisplay.default,
    initialSource: SourceFilter = SourceFilter.All,
    expandFirstRow: Boolean = false,
    expandRowAt: Int? = null,
    onInspect: (WorkoutListRow) -> Unit = {},
    onStart: (WorkoutListRow, EffortAdjustment) -> Unit = { _, _ -> },
    onStartPlanless: (seed: WorkoutTemplate?, target: EffortAdjustment) -> Unit = { _, _ -> },
    onPerformFree: () -> Unit = {},
    onNewWorkout: () -> Unit = {},
    isLoadingSources: Boolean = false,
    headerTrailing: (@Composable () -> Unit)? = null,
) {
    // `remember` has no key, so `initialSource` is read only on first composition; a later change
    // to it does not reset the selected tab.
    var source by remember { mutableStateOf(initialSource) }
    // Which workout rows are expanded, keyed by id — many can be open at once; opening one
    // never closes another. "Just row" is the fixed sentinel id.
    var expanded by remember { mutableStateOf(emptySet<UUID>()) }

    val rows = state.rows
    // Filters come from every row, not the filtered ones, so switching the source never removes
    // the chip the user is on.
    val filters = WorkoutList.filters(rows)
    val sections = WorkoutList.sections(rows, source)
    // Flat workout rows in display order — the index binds `expandRowAt` to one row.
    val rowsFlat = sections.flatMap { it.items }
    // An explicit row index opens exactly that row, else `expandFirstRow` opens the first
    // personal row of the first section, else the rows the user has toggled open.
    val expandedRows = when {
        // An out-of-range index gives no row and nothing opens. While `expandRowAt` or
        // `expandFirstRow` is set, taps still update `expanded` but change nothing on screen.
        expandRowAt != null -> setOfNotNull(rowsFlat.getOrNull(expandRowAt)?.id)
        // Only the first section is searched; if it holds no personal row, nothing opens even when
        // later sections do.
        expandFirstRow -> setOfNotNull(sections.firstOrNull()?.items?.firstOrNull { it.personal }?.id)
        else -> expanded
    }
    // Landscape is taken from the composition local, not from this call's arguments.
    val landscape = LocalLandscapeLayout.current
    // A filter bar that would not help is omitted (see `WorkoutList.showsFilterBar`).
    val showsFilterBar = WorkoutList.showsFilterBar(filters)

    // The shared `ChipPicker` — identical wiring for both placements; only the modifier
    // differs. While sources are loading, a spinner shows in its trailing slot.
    val sourceChips: @Composable (Modifier) -> Unit = { modifier ->
        ChipPicker(
            options = filters,
            label = { it.label },
            selection = source,
            onSelectionChange = { source = it },
            modifier = modifier.semantics { contentDescription = "Filter by source" },
            trailing = {
                if (isLoadingSources) {
                    // The spinner is decoration and stays out of the semantics tree.
                    Box(
                        Modifier
                            .size(AppTheme.ControlHeight.tap)
                            .clearAndSetSemantics { },
                        contentAlignment = Alignment.Center,
                    ) { Spinner() }
                }
            },
        )
    }

    // The error footnote is attached to the whole screen, so it shows on the empty, loading and
    // list states alike.
    Column(modifier = modifier.fillMaxSize().appGround().errorFootnoteOverlay(state.error)) {
        // All three must hold for the combined row; dropping any one falls back to the separate
        // "Workouts" header and chip row.
        if (headerTrailing != null && landscape && showsFilterBar) {
            ScreenHeaderRow(leading = { sourceChips(Modifier) }, trailing = headerTrailing)
        } else {
            // Without a trailing slot, no header row is drawn at all, in either orientation.
            headerTrailing?.let { ScreenHeaderRow(title = "Workouts", trailing = it) }
            if (showsFilterBar) {
                sourceChips(
                    Modifier
                        .padding(horizontal = AppTheme.Spacing.md)
                        .padding(top = AppTheme.Spacing.micro, bottom = AppTheme.Spacing.sm)
                )
            }
        }

        // Only after the look actually came back — never while a fetch may still land.
        if (rowsFlat.isEmpty() && state.hasLooked) {
            // `weight(1f)` lets the empty state take the height left under the header, so it
            // centres in that space.
            EmptyLibrary(modifier = Modifier.weight(1f), onNewWorkout = onNewWorkout)
        } else if (rowsFlat.isEmpty()) {
            // Loading: keep the ground, show nothing yet.
            Box(Modifier.fillMaxWidth().height(AppTheme.Spacing.hairline))
        } else {
            // `all` gets the unfiltered rows so the cold-start notice judges the whole library,
            // not just the current source tab.
            TemplateList(
                all = rows,
                sections = sections,
                openRows = expandedRows,
                pb5kSeconds = pb5kSeconds,
                pb5kFor = pb5kFor,
                display = display,
                onToggle = { id -> expanded = if (id in expanded) expanded - id else expanded + id },
                justRowOpen = JUST_ROW_ID in expandedRows,
                onInspect = onInspect,
                onStart = onStart,
                onStartPlanless = onStartPlanless,
                onPerformFree = onPerformFree,
            )
        }
    }
}

@Composable
private fun EmptyLibrary(modifier: Modifier, onNewWorkout: () -> Unit) {
    Box(
        modifier.fillMaxWidth().padding(AppTheme.Spacing.md),
        contentAlignment = Alignment.Center,
    ) {
        EmptyStateView(
            icon = Lucide.LayoutList,
            title = "No workouts yet",
            message = "Tap + to design a new interval workout.",
        ) {
            AppButton(
                text = "Create workout",
                onClick = onNewWorkout,
                modifier = Modifier.padding(top = AppTheme.Spacing.xs),
                variant = ButtonVariant.Primary,
                size = ButtonSize.Big,
            )
        }
    }
}

@Composable
private fun TemplateList(
    all: List<WorkoutListRow>,
    sections: List<WorkoutListSection>,
    openRows: Set<UUID>,
    pb5kSeconds: Int?,
    pb5kFor: ((ErgType) -> Int?)?,
    display: MetricDisplay,
    onToggle: (UUID) -> Unit,
    justRowOpen: Boolean,
    onInspect: (WorkoutListRow) -> Unit,
    onStart: (WorkoutListRow, EffortAdjustment) -> Unit,
    onStartPlanless: (seed: WorkoutTemplate?, target: EffortAdjustment) -> Unit,
    onPerformFree: () -> Unit,
) {
    // A scrolling Column composes every row at once, so the top block and notice scroll away with
    // the rows.
    Column(
        Modifier.fillMaxWidth().fillMaxHeight().appGround()
            .verticalScroll(rememberScrollState()),
    ) {
        // Top block, in its own list band.
        Column(Modifier.appListBand()) {
            // On a cold start, explain why there's nothing of your own to show.
            if (WorkoutList.hasNothingOfMyOwn(all)) {
                // The divider is only needed when the notice sits above "Just row".
                ListNoticeRow(title = "Nothing of your own yet", message = WorkoutList.coldStartMessage(all))
                HairlineDivider(AppTheme.Palette.hairline)
            }

            // "Just row" — always the first row; its expansion is keyed by JUST_ROW_ID.
            val toggleJustRow = remember(onToggle) { { onToggle(JUST_ROW_ID) } }
            // The remembered lambda keeps its identity across recompositions until `onToggle`
            // changes.
            JustRowRow(isExpanded = justRowOpen, onToggle = toggleJustRow, onStart = onPerformFree)
        }

        // The gap separates the top block from the rows.
        Spacer(Modifier.height(AppTheme.Spacing.sm))

        // Footnote only when the benchmark is missing for a listed row it would colour.
        val rowsForBenchmark = sections.flatMap { it.items }
        // With a per-erg lookup, one listed row whose erg type has no benchmark is enough. For
        // example, a rower row with 1200 s and a bike row with null still show the notice, and
        // `pb5kSeconds` is not consulted. Without a lookup, only the single `pb5kSeconds` counts.
        val benchmarkMissing =
            if (pb5kFor != null) rowsForBenchmark.any { pb5kFor(it.template.ergType) == null }
            else pb5kSeconds == null
        if (benchmarkMissing && sections.isNotEmpty()) {
            Box(Modifier.appListBand(), contentAlignment = Alignment.TopStart) {
                ListNoticeRow(
                    title = "No 5 km benchmark on record",
                    message = "Anything written as a share of 5 km still has a colour. A fixed watt or pace " +
                        "has nothing to measure against — those have no colour until you row a 5 km.",
                )
            }
        }

        // Row stream: an optional band label opens each run of rows; a plan row is always open.
        for (chunk in WorkoutList.chunks(sections, openRows)) {
            // `chunks` takes `openRows` so it can order or split the stream around open rows.
            when (chunk) {
                is WorkoutListChunk.Rows -> {
                    // A null band means the run continues without a new label.
                    chunk.band?.let { SectionBand(it) }
                    for (row in chunk.items) WorkoutRowSlot {
                        // Planless rows take no benchmark or expansion state; they start straight
                        // from their last-used seed and zone.
                        if (row.isPlanless) {
                            PlanlessRowView(
                                lastUsed = row.lastUsed,
                                lastUsedZone = row.lastUsedZone,
                                onStart = onStartPlanless,
                            )
                        } else {
                            // If the lookup is absent or returns null for this erg type, the row
                            // falls back to `pb5kSeconds`.
                            WorkoutRowView(
                                template = row.template,
                                origin = row.origin,
                                pb5kSeconds = pb5kFor?.invoke(row.template.ergType) ?: pb5kSeconds,
                                brandColour = row.brandColour,
                                extra = row.extra,
                                isExpanded = openRows.contains(row.id),
                                history = row.history,
                                display = display,
                                lastUsed = row.lastUsed,
                                lastUsedZone = row.lastUsedZone,
                                scheduleLines = row.scheduleLines,
                                standing = row.standing,
                                onInspect = { onInspect(row) },
                                onToggle = { onToggle(row.id) },
                                onStart = { onStart(row, it) },
                            )
                        }
                    }
                }
                is WorkoutListChunk.Plan -> {
                    val row = chunk.item
                    WorkoutRowSlot {
                        // Plan rows are forced open. Tapping still flips the id in `expanded`, but
                        // the row cannot close.
                        WorkoutRowView(
                            template = row.template,
                            origin = row.origin,
                            pb5kSeconds = pb5kFor?.invoke(row.template.ergType) ?: pb5kSeconds,
                            brandColour = row.brandColour,
                            extra = row.extra,
                            isExpanded = true,
                            history = row.history,
                            display = display,
                            lastUsed = row.lastUsed,
                            lastUsedZone = row.lastUsedZone,
                            scheduleLines = row.scheduleLines,
                            standing = row.standing,
                            onInspect = { onInspect(row) },
                            onToggle = { onToggle(row.id) },
                            onStart = { onStart(row, it) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * A row's own card slice: an opaque card fill with a separator hairline at the bottom.
 */
@Composable
private fun WorkoutRowSlot(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxWidth().background(AppTheme.Palette.card), contentAlignment = Alignment.TopStart) {
        content()
        // Box children overlap, so the bottom-aligned hairline sits over the foot of the content
        // instead of adding height below it.
        HairlineDivider(AppTheme.Palette.separator, modifier = Modifier.align(Alignment.BottomCenter))
    }
}

/**
 * Reserved, stable "Just row" identity, so its expansion never collides with a
 * generated template id.
 */
val JUST_ROW_ID: UUID = UUID.fromString("0E7A1E55-0000-0000-0000-00000000F4EE")
