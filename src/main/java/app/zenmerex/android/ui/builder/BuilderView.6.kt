package app.zenmerex.android.ui.builder

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.zenmerex.android.domain.Block
import app.zenmerex.android.domain.BlockMove
import app.zenmerex.android.domain.MetricDisplay
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.RepeatBracket
import java.util.UUID

@Composable
private fun BlockCluster(
    draft: WorkoutTemplate,
    block: Block,
    pb5kSeconds: Int?,
    display: MetricDisplay,
    openStep: UUID?,
    onDraftChange: (WorkoutTemplate) -> Unit,
    onToggleEntry: (UUID) -> Unit,
) {
    // Uses the same BlockMove rules and deltas as the move callbacks, where -1 is up and 1 is
    // down.
    val canUp = BlockMove.canMove(draft.blocks, block.id, delta = -1)
    val canDown = BlockMove.canMove(draft.blocks, block.id, delta = 1)

    // Each callback builds a new template from the draft captured here and passes it to
    // onDraftChange. A null from BlockMove.moved skips that call, so the draft is left as is.
    BlockClusterView(
        block = block,
        onChange = { b -> onDraftChange(draft.replacing(block.id, b)) },
        pb5kSeconds = pb5kSeconds,
        onToggleEntry = onToggleEntry,
        onDelete = { onDraftChange(draft.copy(blocks = draft.blocks.filter { it.id != block.id })) },
        onDuplicate = { onDraftChange(draft.duplicating(block.id)) },
        onMoveUp = { BlockMove.moved(draft.blocks, block.id, delta = -1)?.let { onDraftChange(draft.copy(blocks = it)) } },
        onMoveDown = { BlockMove.moved(draft.blocks, block.id, delta = 1)?.let { onDraftChange(draft.copy(blocks = it)) } },
        restMode = draft.restMode,
        openStepId = openStep,
        metricDisplay = display,
        canMoveUp = canUp,
        canMoveDown = canDown,
    )
}

// Wraps the card in a repeat bracket when it belongs to a repeated block.
@Composable
private fun TimelineRow(
    isRepeat: Boolean,
    followsRepeat: Boolean = false,
    modifier: Modifier = Modifier,
    card: @Composable () -> Unit,
) {
    // The top gap applies only to a row that follows a repeat. Every other row gets zero.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = if (followsRepeat) AppTheme.Spacing.tight else 0.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The card content is the same either way. Only the bracket wrapper differs.
        if (isRepeat) RepeatBracket(compact = false) { card() }
        else card()
    }
}
