package app.zenmerex.android.ui.comparison

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.zenmerex.android.ui.shared.AppTheme

@Composable
private fun Heads(
    model: HeadToHeadModel,
    onPickSide: (HeadToHeadSide) -> Unit,
    onOpenSession: (String) -> Unit,
) {
    // Heads of unequal height stay aligned at their top edges.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = AppTheme.Spacing.md).padding(top = AppTheme.Spacing.sm),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.md),
        verticalAlignment = Alignment.Top,
    ) {
        // Equal weights split the row evenly; a crown other than "a" or "b" crowns neither head.
        Head(model, "This piece", model.answer.a, HeadToHeadSide.A, model.answer.crown == "a", onPickSide, onOpenSession, Modifier.weight(1f))
        Head(model, "Against", model.answer.b, HeadToHeadSide.B, model.answer.crown == "b", onPickSide, onOpenSession, Modifier.weight(1f))
    }
}
