/*
 * Renders a scrollable picker of what to start and reports the choice through callbacks; it starts
 * nothing itself. One nullable UUID state holds the expanded row and is shared by the just-row
 * entry and every workout row, so opening one closes whichever was open. Rows are reordered by
 * startOrder before display. Planless rows pass onStart through unchanged, while template rows
 * wrap it to add their own template.
 */
package app.zenmerex.android.ui.live

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import app.zenmerex.android.domain.EffortAdjustment
import app.zenmerex.android.domain.MetricDisplay
import app.zenmerex.android.domain.WorkoutOrder
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.ui.library.JUST_ROW_ID
import app.zenmerex.android.ui.library.WorkoutListRow
import app.zenmerex.android.ui.shared.AppBarButton
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.HairlineDivider
import app.zenmerex.android.ui.shared.JustRowRow
import app.zenmerex.android.ui.shared.PlanlessRowView
import app.zenmerex.android.ui.shared.ScreenHeaderRow
import app.zenmerex.android.ui.shared.WorkoutRowView
import app.zenmerex.android.ui.shared.appGround

import java.time.Instant
import java.util.UUID

/** Sheet for picking what to start: a "just row" entry followed by the
 *  workouts in library order; at most one row is expanded at a time. */
@Composable
fun StartSessionSheet(
    rows: List<WorkoutListRow>,
    modifier: Modifier = Modifier,
    pb5kSeconds: Int? = null,
    display: MetricDisplay = MetricDisplay.default,
    onStart: (WorkoutTemplate?, EffortAdjustment) -> Unit = { _, _ -> },
    onInspect: (WorkoutListRow) -> Unit = {},
    onCancel: () -> Unit = {},
) {
    // Holds the id of the open row, or null when all are closed; the entry is open when this
    // equals JUST_ROW_ID, and a workout row is open when it equals that row's id.
    var expanded by remember { mutableStateOf<UUID?>(null) }

    Column(modifier.fillMaxWidth().appGround()) {
        // Cancel only invokes onCancel; the expanded state is left as it is.
        ScreenHeaderRow(title = "Start", trailing = { AppBarButton("Cancel", onCancel) })

        // weight with fill = false lets this list shrink to its content but never grow past the
        // remaining height, so the header stays in place while the rows scroll.
        Column(
            Modifier.fillMaxWidth()
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState())
                .padding(vertical = AppTheme.Spacing.xs),
        ) {
            Column(Modifier.fillMaxWidth().background(AppTheme.Palette.card)) {
                // Starting from this entry passes a null template and EffortAdjustment.normal,
                // with no effort choice offered.
                JustRowRow(
                    isExpanded = expanded == JUST_ROW_ID,
                    onToggle = { expanded = if (expanded == JUST_ROW_ID) null else JUST_ROW_ID },
                    onStart = { onStart(null, EffortAdjustment.normal) },
                )
                // startOrder is called again on each recomposition, and its clock defaults to
                // Instant.now(), so the order can shift between recompositions.
                for (row in startOrder(rows)) {
                    // The divider comes before each row, so one separates the just-row entry from
                    // the first workout and none trails the last.
                    HairlineDivider()
                    if (row.isPlanless) {
                        // Gets no expansion state, so it takes no part in the one-open-row rule
                        // and supplies its own template and effort to onStart.
                        PlanlessRowView(
                            onStart = onStart,
                            lastUsed = row.lastUsed,
                            lastUsedZone = row.lastUsedZone,
                        )
                    } else {
                        // Toggling the open row closes it, and toggling any other row moves the
                        // expansion there; starting forwards row.template with the effort this
                        // view picked.
                        WorkoutRowView(
                            template = row.template,
                            origin = row.origin,
                            pb5kSeconds = pb5kSeconds,
                            brandColour = row.brandColour,
                            extra = row.extra,
                            onInspect = { onInspect(row) },
                            isExpanded = expanded == row.id,
                            onToggle = { expanded = if (expanded == row.id) null else row.id },
                            onStart = { effort -> onStart(row.template, effort) },
                            history = row.history,
                            display = display,
                        )
                    }
                }
            }
        }
    }
}

/** Orders rows with the library's `WorkoutOrder` sort. */
internal fun startOrder(
    rows: List<WorkoutListRow>,
    now: Instant = Instant.now(),
): List<WorkoutListRow> = WorkoutOrder.sorted(
    items = rows,
    now = now,
    deadline = { it.deadline },
    hasResult = { it.hasResult },
    lastUsed = { it.lastUsed },
    created = { it.createdForSort },
)
