package app.zenmerex.android.ui.history

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.zenmerex.android.domain.SegmentFacts
import app.zenmerex.android.domain.SegmentRole
import app.zenmerex.android.domain.SessionSegment
import app.zenmerex.android.domain.SessionSummaryMetrics
import app.zenmerex.android.sync.WorkoutAttempt
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.HairlineDivider
import app.zenmerex.android.ui.shared.appListBand
import app.zenmerex.android.ui.shared.appPress

/**
 * On duplicate labels the first cell wins; null when none matches.
 */
private fun figuresCell(cells: List<SessionSummaryMetrics.Cell>, label: String): SessionSummaryMetrics.Cell? =
    cells.firstOrNull { it.label == label }

@Composable
private fun SectionLabel(text: String) {
    AppText(
        text = text.uppercase(),
        style = AppTheme.Typography.sectionLabel,
        color = AppTheme.Palette.inkFaint,
        maxLines = 1,
        softWrap = false,
        letterSpacing = 0.6f
    )
}

/** The session's segments in one band, one tappable row each, split by hairline dividers. */
@Composable
private fun SegmentLedger(
    segs: List<SessionSegment>,
    facts: List<SegmentFacts>,
    attempts: List<WorkoutAttempt>,
    reading: WorkoutAttempt,
    onTap: (Int) -> Unit
) {
    // The workout segment with the most main-work time carries the standing against the best attempt.
    val primary = segs.indices.filter { segs[it].isWorkout() }.maxByOrNull { mainWorkSeconds(facts[it]) }
    // Computed once but shown only on the primary row. With no workout segment, primary is null
    // and no row gets a standing. On a main-work tie the earliest segment wins.
    val standing = standingAgainstBest(attempts, reading)
    Column(modifier = Modifier.appListBand()) {
        // facts is read by the same index as segs, so it needs at least one entry per segment.
        segs.forEachIndexed { i, seg ->
            LedgerRow(seg, facts[i], standing = if (seg.isWorkout() && i == primary) standing else null,
                modifier = Modifier.appPress(onClick = { onTap(i) }))
            // Dividers go only between rows: three segments get two, and an empty list gives an
            // empty band.
            if (i < segs.size - 1) HairlineDivider()
        }
    }
}

/** A segment's main-work time: the summed duration of its splits whose role is Main. A split
 *  without a role counts as Main. */
private fun mainWorkSeconds(f: SegmentFacts): Double =
    f.splits.mapIndexed { i, r -> if (f.roles.getOrElse(i) { SegmentRole.Main } == SegmentRole.Main) r.durationSeconds else 0.0 }
        .sum()
