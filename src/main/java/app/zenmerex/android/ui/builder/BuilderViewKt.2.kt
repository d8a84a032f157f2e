package app.zenmerex.android.ui.builder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.zenmerex.android.domain.MetricDisplay
import app.zenmerex.android.domain.SegmentRole
import app.zenmerex.android.domain.WorkoutEstimate
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.EmptyStateView
import app.zenmerex.android.ui.shared.appSectionBody
import com.composables.icons.lucide.CopyPlus
import com.composables.icons.lucide.Lucide
import java.util.UUID

/** Plain-text fact line for an in-progress draft (≈ minutes · interval count). */
fun builderFacts(draft: WorkoutTemplate, pb5kSeconds: Int?): String {
    val estimate = WorkoutEstimate.minutes(draft, pb5kSeconds)?.let { "≈ $it min" }
    // Null parts are dropped, so a missing estimate leaves only the count; if both are null the
    // result is empty.
    return listOfNotNull(estimate, intervalCountLabel(draft)).joinToString(" \u00b7 ")
}

/** A caption chip at least a tap target tall; stacked text wraps, otherwise it stays on one line. */
@Composable
private fun FactChip(text: String, stacked: Boolean) {
    Box(
        Modifier.defaultMinSize(minHeight = AppTheme.ControlHeight.tap),
        contentAlignment = Alignment.Center,
    ) {
        AppText(
            text,
            style = AppTheme.Typography.caption,
            color = AppTheme.Palette.textSecondary,
            maxLines = if (stacked) Int.MAX_VALUE else 1,
            softWrap = stacked,
        )
    }
}

// MARK: - Intervals

/** The editable interval list, with the cooldown drawn after the add row. */
@Composable
private fun IntervalsSection(
    draft: WorkoutTemplate,
    pb5kSeconds: Int?,
    display: MetricDisplay,
    openStep: UUID?,
    onDraftChange: (WorkoutTemplate) -> Unit,
    onToggleEntry: (UUID) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier.fillMaxWidth().appSectionBody(leadingInset = AppTheme.Control.planRowLeading),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
    ) {
        // The add row below still renders, so the prompt has something to point at.
        if (draft.blocks.isEmpty()) {
            EmptyStateView(
                glyph = Lucide.CopyPlus,
                title = "No intervals yet",
                body = "Tap Add step to begin.",
                true,
                modifier = Modifier.fillMaxWidth().padding(vertical = AppTheme.Spacing.lg, horizontal = AppTheme.Spacing.md),
            )
        }

        draft.blocks.forEachIndexed { idx, block ->
            if (block.role != SegmentRole.Cooldown) {
                // At index 0 this is null, so the first block never follows a repeat.
                val prev = draft.blocks.getOrNull(idx - 1)
                // Keying by block id keeps each cluster's composition state with its block when
                // blocks are reordered or removed.
                key(block.id) {
                    // A cooldown neighbour never counts as a repeat to follow, because the
                    // cooldown is drawn separately below the add row.
                    TimelineRow(isRepeat = isRepeat(block), followsRepeat = prev != null && prev.role != SegmentRole.Cooldown && isRepeat(prev), modifier = Modifier.animatesPlacement()) {
                        BlockCluster(draft, block, pb5kSeconds, display, openStep, onDraftChange, onToggleEntry)
                    }
                }
            }
        }

        // The add affordance, offering the steps the draft allows.
        TimelineRow(isRepeat = false) {
            // Remembered against the draft and both callbacks, so the row receives the same lambda
            // until one of them changes.
            val addStep = remember(draft, onDraftChange, onToggleEntry) {
                { choice: AddChoice -> add(draft, choice, onDraftChange, onToggleEntry) }
            }
            AddStepRow(onAdd = addStep, options = addOptions(draft))
        }

        // Only the first cooldown block is drawn; it always sits after the add row, whatever its
        // position in the list.
        draft.blocks.firstOrNull { it.role == SegmentRole.Cooldown }?.let { cd ->
            TimelineRow(isRepeat = false) {
                BlockCluster(draft, cd, pb5kSeconds, display, openStep, onDraftChange, onToggleEntry)
            }
        }
    }
}
