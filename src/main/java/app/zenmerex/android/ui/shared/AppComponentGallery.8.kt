package app.zenmerex.android.ui.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.zenmerex.android.domain.PaceMath
import app.zenmerex.android.ui.live.PositionRailView
import java.util.Locale
import kotlin.math.abs

@Composable
private fun RailState(title: String, pace5k: Double, targetDelta5k: Double?, actualDelta5k: Double) {
    // The same shape clips the background and draws the border, so both follow the rounded
    // corners.
    val shape = AppTheme.Shape.continuous(AppTheme.Radius.panel)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(AppTheme.Palette.surface)
            .border(1.dp, AppTheme.Palette.containerBorder, shape)
            .padding(AppTheme.Spacing.md),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            AppText(
                text = title,
                modifier = Modifier.weight(1f),
                style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.Bold),
            )
            val pace = "ø " + PaceMath.formatTenths(pace5k + actualDelta5k)
            // Without a target only the average pace is shown; with one, the target pace comes
            // first.
            val trailing = targetDelta5k?.let { "target ${PaceMath.formatTenths(pace5k + it)} · $pace" } ?: pace
            AppText(trailing, style = AppTheme.Typography.caption, color = AppTheme.Palette.inkFaint)
        }
        PositionRailView(
            targetDelta5k = targetDelta5k,
            actualDelta5k = actualDelta5k,
            basePace5k = pace5k,
        )
        Row(verticalAlignment = Alignment.Top) {
            AppText(
                "ø this rep " + PaceMath.formatTenths(pace5k + actualDelta5k),
                modifier = Modifier.weight(1f),
                style = AppTheme.Typography.footnote,
                color = AppTheme.Palette.inkMuted,
            )
            AppText(
                railSentence(targetDelta5k, actualDelta5k),
                style = AppTheme.Typography.footnote,
                color = AppTheme.Palette.inkMuted,
            )
        }
    }
}

// Describes the actual delta against the target; an actual below the target reads as harder.
private fun railSentence(targetDelta5k: Double?, actualDelta5k: Double): String {
    val target = targetDelta5k ?: return "no target"
    // Positive means slower than the target. For example, a target of -2.0 and an actual of -2.4
    // give -0.4, which counts as on target; an actual of -3.0 gives -1.0, shown as "1.0 s harder
    // than asked".
    val delta = actualDelta5k - target
    // Gaps under half a second either way count as on target.
    return if (abs(delta) < 0.5) {
        "on target"
    } else {
        // Locale.ROOT keeps a dot as the decimal separator whatever the device locale.
        val seconds = String.format(Locale.ROOT, "%.1f", Math.abs(delta))
        if (delta < 0) "$seconds s harder than asked" else "$seconds s easier than asked"
    }
}
