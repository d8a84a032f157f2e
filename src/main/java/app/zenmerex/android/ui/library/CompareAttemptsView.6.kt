package app.zenmerex.android.ui.library

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import app.zenmerex.android.sync.WorkoutAttempt
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.IntervalBarView
import app.zenmerex.android.ui.shared.appListBand

@Composable
private fun VersionNotice(target: WorkoutAttempt) {
    AppText(
        "${target.version} is a different version of this workout, so the totals are not " +
            "comparable. The intervals still line up.",
        style = AppTheme.Typography.caption,
        color = AppTheme.Palette.textSecondary,
    )
}

// --- The comparison strip --------------------------------------------------------------------

@Composable
private fun Strip(
    rules: CompareAttempts,
    target: WorkoutAttempt,
    onPick: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val segments = verdictSegments(rules, target)
    // This count sets both the tap columns and the pointerInput key.
    val count = segments.size

    Column(
        modifier = modifier.appListBand().padding(AppTheme.Spacing.md),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
    ) {
        SectionLabel("${rules.dateText(rules.subject)} · rep by rep")
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = AppTheme.ControlHeight.tap)
                .pointerInput(count) {
                    // Keying pointerInput on count restarts the detector when the rep count
                    // changes, so the tap handler never maps against a stale count. The zero check
                    // returns early because coerceIn(0, -1) would throw.
                    detectTapGestures { offset ->
                        if (count == 0) return@detectTapGestures
                        // Map the tap's horizontal position onto a rep index.
                        val column = (offset.x / size.width * count).toInt()
                        // Equal-width columns: width 300 with 5 reps puts a tap at x=150 in rep 2.
                        // A tap at the right edge, x=300, gives 5, so the clamp keeps it at 4.
                        onPick(column.coerceIn(0, count - 1))
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            IntervalBarView(
                segments = segments,
                height = AppTheme.Control.compareStripHeight,
                isTall = false,
                segmentGap = AppTheme.Control.workoutRowStripGap,
            )
        }
        AppText(
            "green beat ${rules.dateText(target)}, red did not · tap a rep to see it below",
            style = AppTheme.Typography.footnote,
            color = AppTheme.Palette.inkFaint,
        )
    }
}
