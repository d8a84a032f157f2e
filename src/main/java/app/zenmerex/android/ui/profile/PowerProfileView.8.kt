package app.zenmerex.android.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import app.zenmerex.android.domain.MetricDisplay
import app.zenmerex.android.domain.PowerProfileFormat
import app.zenmerex.android.sync.PowerProfile
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText

// Draws the reading at the chosen point of the curve, or a hint when no point is selected.
@Composable
private fun Readout(
    profile: PowerProfile,
    display: MetricDisplay,
    reading: Int?,
    modifier: Modifier,
) {
    // The minimum height applies to both the readout and the hint.
    Box(
        modifier
            .fillMaxWidth()
            .heightIn(min = AppTheme.ControlHeight.tap),
        contentAlignment = Alignment.CenterStart,
    ) {
        // A reading matches only a point with exactly that many seconds, taking the first if
        // several share it. A reading with no exact point shows the hint, as null does.
        val point = reading?.let { s ->
            profile.points.firstOrNull { it.seconds == s }
        }
        if (point != null) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
                verticalAlignment = Alignment.Top,
            ) {
                // Tabular figures keep digit widths fixed, so the value doesn't jitter while
                // dragging. Both texts align by baseline, which overrides the row's top alignment.
                AppText(
                    text = PowerProfileFormat.value(point.watts, display),
                    modifier = Modifier.alignByBaseline(),
                    style = AppTheme.Typography.title3.copy(
                        fontWeight = FontWeight.Bold,
                        fontFeatureSettings = "tnum",
                    ),
                    color = AppTheme.Palette.textPrimary,
                )
                AppText(
                    text = "${PowerProfileFormat.duration(point.seconds)} · ${sourceLine(point.source)}",
                    modifier = Modifier.alignByBaseline(),
                    style = AppTheme.Typography.caption,
                    color = AppTheme.Palette.textSecondary,
                    maxLines = 2,
                )
            }
        } else {
            // A zero or negative pending count shows the drag hint.
            val text = if (profile.pendingSessions <= 0) {
                "Drag across the curve"
            } else {
                "Still reading ${profile.pendingSessions} older sessions — this fills in shortly."
            }
            AppText(
                text = text,
                style = AppTheme.Typography.caption,
                color = AppTheme.Palette.textSecondary,
            )
        }
    }
}
