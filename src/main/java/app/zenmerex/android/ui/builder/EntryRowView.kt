/*
 * Renders one block entry as a row: a band chip and the entry's label, then a target caption and a
 * disclosure chevron, all inside an AdaptiveStack. Two private helpers pick the chip's band and
 * the caption text, branching on whether the entry is Rest or Work. Both helpers receive the
 * optional 5 km benchmark time, pb5kSeconds, which the view only passes through.
 */
package app.zenmerex.android.ui.builder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.times
import app.zenmerex.android.domain.BlockEntry
import app.zenmerex.android.domain.IntensityBand
import app.zenmerex.android.domain.IntervalKind
import app.zenmerex.android.domain.MetricDisplay
import app.zenmerex.android.domain.band
import app.zenmerex.android.domain.displayString
import app.zenmerex.android.ui.shared.AdaptiveStack
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.BandChip
import app.zenmerex.android.ui.shared.DisclosureChevron
import app.zenmerex.android.ui.shared.needsStackedLayout

/**
 * pb5kSeconds may be null and only reaches the band and caption helpers; isOpen changes just the
 * label weight and the chevron state.
 */
@Composable
fun EntryRowView(
    entry: BlockEntry,
    pb5kSeconds: Int?,
    modifier: Modifier = Modifier,
    display: MetricDisplay = MetricDisplay.Power,
    isOpen: Boolean = false,
) {
    // The minimum height keeps the row at least the small control height even when its content is
    // shorter.
    AdaptiveStack(
        spacing = AppTheme.Spacing.sm,
        modifier = modifier.defaultMinSize(minHeight = AppTheme.ControlHeight.sm),
    ) {
        Row(
            modifier = Modifier.flexible(),
            horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BandChip(
                band = bandOf(entry, pb5kSeconds),
                // The chip doubles in height when the layout is stacked.
                height = if (LocalDensity.current.needsStackedLayout) {
                    2 * AppTheme.Control.planChipHeight
                } else {
                    AppTheme.Control.planChipHeight
                },
                width = AppTheme.Control.planChipWidth,
                radius = AppTheme.Control.planChipRadius,
            )
            // A heavier weight while open marks which row is expanded.
            AppText(
                text = entry.displayString,
                style = AppTheme.Typography.body.copy(
                    fontWeight = if (isOpen) FontWeight.SemiBold else FontWeight.Medium,
                ),
            )
            Spacer(Modifier.width(AppTheme.Spacing.xs))
        }
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Tabular figures make digits equal width, so targets in neighbouring rows line up.
            AppText(
                text = targetText(entry, pb5kSeconds, display),
                style = AppTheme.Typography.caption.copy(fontFeatureSettings = "tnum"),
                color = AppTheme.Palette.textSecondary,
            )
            DisclosureChevron(isExpanded = isOpen, font = AppTheme.Typography.footnote)
        }
    }
}

/**
 * Rest entries always get the hatched band; a Work entry's band comes from its target, which may
 * be null, rated as Work against the benchmark.
 */
private fun bandOf(entry: BlockEntry, pb5kSeconds: Int?): IntensityBand = when (entry) {
    is BlockEntry.Rest -> IntensityBand.Hatched
    is BlockEntry.Work -> IntensityBand.band(entry.target, IntervalKind.Work, pb5kSeconds)
}

/**
 * Rest shows a dash, and a Work entry without a target says so.
 */
private fun targetText(entry: BlockEntry, pb5kSeconds: Int?, display: MetricDisplay): String = when (entry) {
    is BlockEntry.Rest -> "—"
    is BlockEntry.Work -> when (val target = entry.target) {
        null -> "no target"
        else -> target.plannedString(pb5kSeconds, display) ?: "needs a 5 km benchmark"
    }
}
