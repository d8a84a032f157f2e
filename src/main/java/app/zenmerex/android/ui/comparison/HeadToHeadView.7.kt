package app.zenmerex.android.ui.comparison

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import app.zenmerex.android.domain.PaceMath
import app.zenmerex.android.domain.Rounding
import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme.Chart
import app.zenmerex.android.ui.shared.AppTheme.Palette
import app.zenmerex.android.ui.shared.AppTheme.Spacing
import app.zenmerex.android.ui.shared.AppTheme.Typography
import app.zenmerex.android.ui.shared.SegmentPair
import com.composables.icons.lucide.Heart
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Pointer
import com.composables.icons.lucide.X

// The Charts composable draws the comparison graphs, the axis labels, the readout or drag hint,
// the pane selector and the SPM pane.
@Composable
private fun Charts(
    model: HeadToHeadModel,
    scrub: Int?,
    onScrub: (Int?) -> Unit,
    onPane: (HeadToHeadPane) -> Unit,
) {
    val answer = model.answer
    // Any axis value other than "distance" is labelled as time in seconds.
    val isDist = answer.axis == "distance"
    val unit = if (isDist) "m" else "s"
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = Spacing.md).padding(bottom = Spacing.sm),
        verticalArrangement = Arrangement.spacedBy(Spacing.xs),
    ) {
        // Only the pace metric is drawn inverted; watts and the SPM pane are not.
        PieceComparisonChart(
            x = answer.x,
            lines = model.primaryLines,
            invert = model.primary == HeadToHeadPrimary.Pace,
            height = Chart.comparePaneHeight,
            valueFor = remember(model) { { v: Double ->
                if (model.primary == HeadToHeadPrimary.Pace) PaceMath.formatTenths(v) else "${Rounding.halfAwayFromZeroToInt(v)} W"
            } },
            settleIndex = answer.settleIndex,
            hrLine = if (model.pane == HeadToHeadPane.Hr) remember { { v: Double -> Rounding.halfAwayFromZeroToInt(v).toString() } } else null,
            scrubIndex = scrub,
            onScrub = remember(onScrub) { { i: Int -> onScrub(i) } },
        )
        // Axis — from 0 to the last x value.
        Row(Modifier.fillMaxWidth()) {
            // Tabular figures keep the digits the same width as the labels change.
            AppText("0 $unit", style = Typography.caption2.copy(fontFeatureSettings = "tnum"), color = Palette.textSecondary)
            Spacer(Modifier.weight(1f))
            // An empty x shows "0"; otherwise the last value is rounded half away from zero, so
            // 1999.5 reads 2000.
            AppText("${Rounding.halfAwayFromZeroToInt(answer.x.lastOrNull() ?: 0.0)} $unit", style = Typography.caption2.copy(fontFeatureSettings = "tnum"), color = Palette.textSecondary)
        }
        // Readout — scrubbed point, or the legend + first-5s + pointer hint.
        if (scrub != null && scrub in answer.x.indices) {
            // A scrub index outside answer.x shows the legend instead, yet the Clear control below
            // still appears because scrub is non-null.
            ScrubReadout(model, scrub)
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(Spacing.hairline)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The text ends with " · red = " so that the heart icon placed right after it
                    // completes the legend.
                    AppText(
                        "faint = per stroke · bold = so far" + if (model.pane == HeadToHeadPane.Hr) " · red = " else "",
                        style = Typography.caption2, color = Palette.textSecondary)
                    if (model.pane == HeadToHeadPane.Hr) {
                        AppIcon(Lucide.Heart, "heart rate", tint = Palette.textSecondary, textStyle = Typography.caption2, fillIcon = true)
                    }
                }
                AppText("first 5 s off the scale", style = Typography.caption2, color = Palette.textSecondary)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(Spacing.micro), verticalAlignment = Alignment.CenterVertically) {
                AppIcon(Lucide.Pointer, null, tint = Palette.textSecondary, textStyle = Typography.caption2)
                AppText("Drag across the graph to read any point", style = Typography.caption2, color = Palette.textSecondary)
            }
        }
        // Pane selector and clear control — shown when there is more than one pane or a reading is held.
        val panes = model.availablePanes
        // Appears with a single pane if a reading is held, so Clear stays reachable.
        if (panes.size > 1 || scrub != null) {
            Row(Modifier.fillMaxWidth().padding(top = Spacing.xs), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                if (panes.size > 1) {
                    SegmentPair(options = panes, label = { it.label }, selection = model.pane, onSelect = onPane, ariaLabel = "Second pane")
                }
                Spacer(Modifier.weight(1f))
                // Shown while a reading is held; tapping it clears the reading.
                if (scrub != null) {
                    // No ripple is drawn; the semantics label names the action because the X icon
                    // has no description.
                    Row(
                        Modifier
                            .clickable(interactionSource = null, indication = null, role = Role.Button, onClick = { onScrub(null) })
                            .semantics { contentDescription = "Clear the reading" },
                        horizontalArrangement = Arrangement.spacedBy(Spacing.micro),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        AppIcon(Lucide.X, null, tint = Palette.labelTertiary, textStyle = Typography.caption2.copy(fontWeight = FontWeight.SemiBold))
                        AppText("Clear", style = Typography.caption2.copy(fontWeight = FontWeight.SemiBold), color = Palette.labelTertiary)
                    }
                }
            }
        }
        // SPM pane — shown when SPM is the selected pane.
        if (model.pane == HeadToHeadPane.Spm && panes.contains(HeadToHeadPane.Spm)) {
            // Shares scrub and onScrub with the main chart, so both mark the same index.
            PieceComparisonChart(
                x = answer.x, lines = model.paneLines(HeadToHeadPane.Spm), invert = false, height = Chart.compareSecondPaneHeight,
                valueFor = remember { { v: Double -> Rounding.halfAwayFromZeroToInt(v).toString() } },
                settleIndex = answer.settleIndex,
                scrubIndex = scrub, onScrub = remember(onScrub) { { i: Int -> onScrub(i) } },
            )
            AppText("spm", style = Typography.caption2, color = Palette.textSecondary)
        }
    }
}
