package app.zenmerex.android.ui.library

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import app.zenmerex.android.domain.IntensityBand
import app.zenmerex.android.domain.IntervalBar
import app.zenmerex.android.sync.WorkoutAttempt
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.appListBand
import kotlin.math.abs
import kotlin.math.max

// One segment per verdict entry: hatched when there is no verdict, otherwise coloured good or bad.
@Composable
private fun verdictSegments(
    rules: CompareAttempts,
    target: WorkoutAttempt,
): List<IntervalBar.Segment> {
    val good = AppTheme.Palette.compareThis.toArgb()
    val bad = AppTheme.Palette.danger.toArgb()
    return rules.verdict(target).map { better ->
        if (better == null) {
            IntervalBar.Segment(
                band = IntensityBand.Hatched, weight = 1.0,
            )
        } else {
            // A decided verdict takes the good or bad colour, and only the better side is also
            // hatched.
            IntervalBar.Segment(
                band = IntensityBand.Unplaceable, weight = 1.0,
                customColor = if (better) good else bad, hatched = better,
            )
        }
    }
}

@Composable
private fun RepTable(
    rules: CompareAttempts,
    target: WorkoutAttempt,
    scrubbed: Int?,
    onPick: (Int) -> Unit,
) {
    val mine = rules.subject.repWatts ?: emptyList()
    val theirs = target.repWatts ?: emptyList()
    // Rows run to the longer list, and the shorter side shows null past its end.
    val count = max(mine.size, theirs.size)

    // When neither side has figures, only a footnote is shown, with no header row.
    if (count == 0) {
        AppText(
            "No per-interval figures for these two.",
            style = AppTheme.Typography.footnote,
            color = AppTheme.Palette.inkFaint,
            modifier = Modifier.padding(horizontal = AppTheme.Spacing.md),
        )
        return
    }

    // Largest per-rep gap where both sides have a positive figure; 1.0 when there is none.
    val widest = ((0 until count).mapNotNull { i ->
        if (i >= mine.size || i >= theirs.size) return@mapNotNull null
        if (mine[i] <= 0 || theirs[i] <= 0) return@mapNotNull null
        // Example: mine [200, 0, 180] and theirs [190, 210] leave a gap only at rep 0, so widest
        // is 10.0.
        abs((mine[i] - theirs[i]).toDouble())
    }.maxOrNull() ?: 1.0)

    Column(Modifier.appListBand()) {
        RepHeaderRow(
            mineName = rules.columnName(rules.subject),
            theirsName = rules.columnName(target),
        )
        for (i in 0 until count) {
            // A hairline sits above every row, so the first one also separates the header.
            Box(Modifier.fillMaxWidth().height(AppTheme.Spacing.hairline)
                .background(AppTheme.Palette.hairline))
            // A null scrub position marks no row as picked.
            RepRow(
                i = i,
                mine = mine.getOrNull(i),
                theirs = theirs.getOrNull(i),
                widest = widest,
                picked = scrubbed == i,
                onClick = { onPick(i) },
            )
        }
    }
}
