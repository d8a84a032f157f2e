package app.zenmerex.android.ui.comparison

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import app.zenmerex.android.sync.Piece
import app.zenmerex.android.ui.shared.AppTheme

/** Summary row of the split table: the Ø figure followed by both pieces' primary value, delta,
 *  stroke rate, optional heart rate and total distance or duration. */
@Composable
private fun RowScope.splitRowContent(
    hasHr: Boolean,
    footer: TextStyle,
    model: HeadToHeadModel,
    left: Piece,
    right: Piece,
    byDistanceTotal: Boolean
) {
    Lead { Figure("Ø", footer) }
    Trail {
        Stacked(
            model.primaryString(left.pace, left.watts),
            model.primaryString(right.pace, right.watts),
            footer
        )
    }
    Trail { PrimaryDelta(model, left.pace, right.pace, left.watts, right.watts, footer) }
    // The safe call keeps a missing value null rather than the text "null".
    Trail { Stacked(left.spm?.toString(), right.spm?.toString(), footer) }
    // The heart-rate cell exists only when hasHr, so rows built with different hasHr values shift
    // the total column one slot and stop lining up.
    if (hasHr) {
        Trail { Stacked(left.hr?.toString(), right.hr?.toString(), footer) }
    }
    Trail {
        // Both sides read the same field, so the two stacked totals always share one unit.
        TotalCell(
            if (byDistanceTotal) left.distanceM else left.durationS,
            if (byDistanceTotal) right.distanceM else right.durationS,
            byDistanceTotal,
            footer
        )
    }
}

@Composable
private fun SplitRow(content: @Composable RowScope.() -> Unit) {
    // spacedBy adds gaps only between cells, not at either edge.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/** The leading cell. Takes the remaining width so
 *  aligned columns start at the same X in every row. */
@Composable
private fun RowScope.Lead(content: @Composable () -> Unit) {
    Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) { content() }
}
