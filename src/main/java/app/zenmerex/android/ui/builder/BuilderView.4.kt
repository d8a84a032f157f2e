package app.zenmerex.android.ui.builder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.BarTimeScale
import app.zenmerex.android.ui.shared.HairlineDivider
import app.zenmerex.android.ui.shared.IntervalBarView
import app.zenmerex.android.ui.shared.getNeedsStackedLayout

// Header section of the builder screen: the title and description fields, the interval
// bar with its time scale, the chip row, and any warnings for the draft.
@Composable
private fun Header(
    draft: WorkoutTemplate,
    pb5kSeconds: Int?,
    onDraftChange: (WorkoutTemplate) -> Unit,
) {
    // Depends on the current screen density, so it is re-read when density changes. Only the chip
    // row uses it.
    val stacked = getNeedsStackedLayout(LocalDensity.current)
    Column(
        modifier = Modifier.fillMaxWidth().padding(AppTheme.Spacing.md),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
        ) {
            TitleField(draft, onDraftChange)
            HairlineDivider(color = AppTheme.Palette.containerBorder)
            DescriptionField(draft, onDraftChange)
            HairlineDivider(color = AppTheme.Palette.containerBorder)
        }
        // Interval bar + time scale (only when blocks exist).
        if (draft.blocks.isNotEmpty()) {
            IntervalBarView(
                template = draft,
                pb5kSeconds = pb5kSeconds,
                modifier = Modifier.padding(top = AppTheme.Spacing.xs),
                height = AppTheme.Control.headerStrip,
                showLabels = false,
                stripGap = AppTheme.Control.workoutRowStripGap,
            )
            // Gets the same draft and pb5kSeconds as the bar above, so both show the same inputs.
            BarTimeScale(template = draft, pb5kSeconds = pb5kSeconds)
        }
        ChipRow(draft, pb5kSeconds, stacked, onDraftChange)
        // Rebuilt from the draft on every recomposition, so edits passed through onDraftChange
        // update the warnings without separate state.
        val warnings = buildWarnings(draft)
        // With no warnings, no caption row is added. Otherwise they share one line, so two
        // warnings show as "⚠ first · second".
        if (warnings.isNotEmpty()) {
            AppText(
                text = "⚠ " + warnings.joinToString(" · "),
                style = AppTheme.Typography.caption,
                color = AppTheme.Palette.error,
            )
        }
    }
}
