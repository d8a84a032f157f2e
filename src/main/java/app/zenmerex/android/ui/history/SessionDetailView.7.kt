package app.zenmerex.android.ui.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.zenmerex.android.domain.SegmentFacts
import app.zenmerex.android.domain.Split
import app.zenmerex.android.domain.SessionSegment
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.appListBand
import kotlin.Pair

// Draws the splits band of the session detail screen: a list of segments
// with their interval splits, or a notice when the erg sent none.
@Composable
private fun SplitsBand(
    segs: List<SessionSegment>,
    facts: List<SegmentFacts>,
    pb5kSeconds: Int?,
    showsRests: Boolean,
    selectedSplit: Pair<Int, Int>?,
    anchors: List<BringIntoViewRequester>,
    onSelect: (Int, Int) -> Unit,
) {
    // Also true when facts is empty, so a session with no segment facts shows only the notice.
    if (facts.all { it.splits.isEmpty() }) {
        Column(
            modifier = Modifier.padding(
                horizontal = AppTheme.Spacing.md,
                vertical = AppTheme.Spacing.sm,
            ),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
        ) {
            AppText(
                "No interval splits recorded by the erg.",
                tint = AppTheme.Palette.textSecondary,
                style = AppTheme.Typography.caption,
            )
            AppText(
                "The session itself is intact — its totals, charts and FIT export are built " +
                    "from whatever the erg did send.",
                tint = AppTheme.Palette.textSecondary,
                style = AppTheme.Typography.caption,
            )
        }
        // Returning here skips the header and attaches no anchors, so no segment can be scrolled
        // to.
        return
    }
    Column(
        modifier = Modifier
            .padding(vertical = AppTheme.Spacing.sm)
            .appListBand()
            .padding(horizontal = AppTheme.Spacing.md)
            .padding(top = AppTheme.Spacing.xs),
    ) {
        // One shared header row, then one table per segment.
        SplitsTableHeaderRow()
        // facts and anchors are read by segment index, so each must hold at least segs.size
        // entries or this throws.
        segs.forEachIndexed { index, segment ->
            val group = facts[index]
            // Group rows appear only with two or more segments, and the first one has no top
            // divider.
            if (segs.size > 1) {
                SegmentGroupRow(segment, group, topDivider = index != 0)
            }
            // Scroll anchor for this segment's splits.
            val anchor = Modifier.bringIntoViewRequester(anchors[index])
            when {
                // Selection is a (segment, split) pair: (1, 3) highlights row 3 of segment 1 only.
                // The remembered lambda is keyed on onSelect and index so it stays stable across
                // recompositions, and it drops the Split argument.
                group.splits.isNotEmpty() -> SplitsTable(
                    splits = group.splits,
                    roles = group.roles,
                    pb5kSeconds = pb5kSeconds,
                    rowHeight = AppTheme.Control.splitRowHeight,
                    selectedIndex = selectedSplit?.takeIf { it.first == index }?.second,
                    onSplitSelected = remember(onSelect, index) {
                        { split: Split, splitIndex: Int -> onSelect(index, splitIndex) }
                    },
                    showsHeader = false,
                    showsRests = showsRests,
                    modifier = anchor,
                )
                // A workout segment without splits: say so instead of leaving a bare header.
                segment.isWorkout -> AppText(
                    "No interval splits recorded by the erg.",
                    tint = AppTheme.Palette.textSecondary,
                    style = AppTheme.Typography.caption,
                    modifier = anchor.padding(vertical = AppTheme.Spacing.xs),
                )
                // Other segments still get their anchor.
                else -> Box(anchor)
            }
        }
    }
}
