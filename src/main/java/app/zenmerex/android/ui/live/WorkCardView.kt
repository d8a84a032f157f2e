/*
 * Draws one live-session card for an interval: a header with its title and split progress, a
 * metrics row, an optional goal projection row, and a progress bar along the bottom. WorkCardView
 * turns the interval, session state, live metrics and optional rest time into one WorkCardValues,
 * and the private composables below read only from that object. Whether the card is a rest card
 * decides three things: which metrics row is shown, whether the projection row is left out, and
 * whether the bar is filled with a solid color or a gradient. The compact flag only tightens the
 * vertical padding and spacing.
 */
package app.zenmerex.android.ui.live

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.font.FontWeight

import app.zenmerex.android.domain.IntervalProjection
import app.zenmerex.android.domain.MetricDisplay
import app.zenmerex.android.domain.PreparedInterval
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.IntensityBandToken
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.CapLabel
import app.zenmerex.android.ui.shared.MetricColumn
import app.zenmerex.android.ui.shared.restFoldSuffix
import app.zenmerex.android.ui.shared.fixedSp

@Composable
fun WorkCardView(
    interval: PreparedInterval,
    number: Int,
    state: LiveSessionState,
    metrics: LiveMetrics,
    restSeconds: Double? = null,
    compact: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Every displayed string and number is derived here once, and each child reads this same
    // object instead of the raw inputs.
    val card = WorkCardValues(interval, state, metrics, restSeconds)

    // Clip and border share one shape, so the fill and the hairline outline follow the same
    // rounded outline.
    val shape = AppTheme.Shape.continuous(AppTheme.Radius.md)
    Column(
        modifier =
            modifier
                .clip(shape)
                .background(AppTheme.Palette.livePanelFill)
                .border(AppTheme.Spacing.hairline, AppTheme.Palette.livePanelBorder, shape),
    ) {
        // Only the text rows sit inside this padded column; the progress bar is placed after it,
        // so the bar reaches the card's bottom edge with no vertical padding below it.
        Column(
            modifier = Modifier.padding(vertical = if (compact) AppTheme.Spacing.micro else AppTheme.Spacing.xs),
            verticalArrangement = Arrangement.spacedBy(if (compact) AppTheme.Spacing.micro else AppTheme.Spacing.xs),
        ) {
            // Header strip: title and split progress on one baseline.
            CardHeaderLine(card, modifier = Modifier.padding(horizontal = AppTheme.Spacing.smPlus))

            // Metrics row: rest cards show the rest columns instead.
            if (card.isRest) {
                RestRow(card)
            } else {
                MetricsRow(card)
            }

            // Projection row — only on work cards that have a goal.
            if (!card.isRest && card.goal != IntervalProjection.Goal.None) {
                ProjectionRow(card)
            }
        }

        ProgressBar(card)
    }
}

/**
 * Header strip: the caps title on the left, then the split progress on the
 * right. Everything before the first " / " is drawn in the primary ink; when
 * the text splits into exactly two parts, the " / target" tail is drawn in
 * medium weight and label ink. All runs are baseline-aligned.
 */
@Composable
private fun CardHeaderLine(card: WorkCardValues, modifier: Modifier = Modifier) {
    // The row aligns its children to the top, but each text opts into alignByBaseline. That puts
    // the small caps title and the larger progress text on one baseline despite their different
    // font sizes.
    Row(modifier = modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        AppText(
            card.headerTitle,
            modifier = Modifier.alignByBaseline(),
            style = AppTheme.Typography.metricLabel.copy(
                letterSpacing = AppTheme.Control.capsTracking.fixedSp(),
            ),
            color = AppTheme.Palette.textSecondary,
        )
        // The weighted spacer takes all leftover width, which pushes the progress text to the
        // right edge. The minimum width keeps at least an xs gap when the texts nearly fill the
        // row.
        Spacer(Modifier.weight(1f).widthIn(min = AppTheme.Spacing.xs))
        // For example, "3 / 8" splits into ["3", "8"], so "3" is drawn in primary ink and " / 8"
        // in label ink. Text without the separator yields one part, which is drawn whole here.
        val parts = card.progressText.split(" / ")
        AppText(
            parts[0],
            modifier = Modifier.alignByBaseline(),
            style = AppTheme.Typography.cardTitle,
            color = AppTheme.Palette.textPrimary,
            maxLines = 1,
            softWrap = false,
        )
        // The separator is added back because split removes it.
        if (parts.size == 2) {
            AppText(
                " / " + parts[1],
                modifier = Modifier.alignByBaseline(),
                style = AppTheme.Typography.cardTitle.copy(
                    fontWeight = FontWeight.Medium,
                ),
                color = AppTheme.Palette.liveLabelInk,
                maxLines = 1,
                softWrap = false,
            )
        }
    }
}

/**
 * Work-card metrics: average vs. target (with the diff tinted by its state),
 * HR, the other axis and average stroke rate with the rest suffix.
 */
@Composable
private fun MetricsRow(card: WorkCardValues) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
    ) {
        // With no diff, the sub line falls back to an em dash in label ink. The smaller tenth
        // digit is used only when the unit is displayed as pace.
        MetricColumn(
            label = card.avgTargetLabel,
            value = card.avgTargetValue,
            sub = card.diff?.text ?: "—",
            subColor = card.diff?.state?.ink ?: AppTheme.Palette.liveLabelInk,
            modifier = Modifier.weight(AppTheme.MetricCell.leadColumnShare),
            smallTenth = card.unit == MetricDisplay.Pace,
        )
        MetricColumn(
            label = "HR",
            value = card.liveHR,
            sub = "⌀ ${card.avgHR}",
            valueColor = AppTheme.Palette.heart,
            modifier = Modifier.weight(1f),
        )
        MetricColumn(
            label = card.otherAxisLabel,
            value = card.otherAxisValue,
            sub = "",
            modifier = Modifier.weight(1f),
        )
        // The rest suffix is shown only when card.restSeconds is non-null and is tinted in the
        // rest color. Each column's width is its weight divided by the sum of the four weights, so
        // the lead and last shares are set relative to the two middle columns at 1.
        MetricColumn(
            label = "⌀ SPM",
            value = card.avgSR,
            sub = card.restSeconds?.let(::restFoldSuffix) ?: "",
            subColor = AppTheme.Palette.rest,
            modifier = Modifier.weight(AppTheme.MetricCell.lastColumnShare),
        )
    }
}

/** Rest-card metrics: the rest lead value · HR · the other axis. */
@Composable
private fun RestRow(card: WorkCardValues) {
    // Three equal-weight columns each take a third of the width. The HR column is the same as in
    // the work row, while the lead and other-axis values come from the rest-specific fields.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
    ) {
        MetricColumn(
            label = card.restLeadLabel,
            value = card.restCurrentValue,
            sub = card.restAvgSub,
            modifier = Modifier.weight(1f),
        )
        MetricColumn(
            label = "HR",
            value = card.liveHR,
            sub = "⌀ ${card.avgHR}",
            valueColor = AppTheme.Palette.heart,
            modifier = Modifier.weight(1f),
        )
        MetricColumn(
            label = card.otherAxisLabel,
            value = card.restOtherAxisValue,
            sub = "",
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * Goal row under a hairline: the window value and the projection side by
 * side. It is drawn `projectionLift` higher than its slot and its measured
 * height shrinks by the same amount (never below zero).
 */
@Composable
private fun ProjectionRow(card: WorkCardValues) {
    // The child is measured with the incoming constraints and keeps its width, but the height it
    // reports is reduced by the lift, and it is placed lift pixels higher. For example, a 60 px
    // row with an 8 px lift reports 52 px and draws from y = -8. This overlaps the row above by 8
    // px without leaving a gap below.
    Column(
        modifier = Modifier.layout { measurable, constraints ->
            val lift = AppTheme.LapCard.projectionLift.roundToPx()
            val placeable = measurable.measure(constraints)
            layout(placeable.width, (placeable.height - lift).coerceAtLeast(0)) {
                placeable.place(x = 0, y = -lift)
            }
        },
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro),
    ) {
        // The divider is inset by the same horizontal padding as the header line, so their edges
        // line up.
        Box(
            modifier =
                Modifier
                    .padding(horizontal = AppTheme.Spacing.smPlus)
                    .fillMaxWidth()
                    .height(AppTheme.Spacing.hairline)
                    .background(AppTheme.Palette.liveHairline),
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
        ) {
            // The window and projection cells split the row into equal halves.
            ProjectionCell(card.windowLabel, card.windowValue, modifier = Modifier.weight(1f))
            ProjectionCell(card.projectionLabel, card.projectionValue, modifier = Modifier.weight(1f))
        }
    }
}

@Composable
private fun ProjectionCell(label: String, value: String, modifier: Modifier = Modifier) {
    // Within its half, label and value are centered as a group, separated by microPlus.
    Row(
        modifier = modifier,
        horizontalArrangement =
            Arrangement.spacedBy(
                AppTheme.Spacing.microPlus,
                Alignment.CenterHorizontally,
            ),
        verticalAlignment = Alignment.Top,
    ) {
        // Label and value share one baseline.
        CapLabel(label, maxLines = 1, modifier = Modifier.alignByBaseline())
        AppText(
            value,
            modifier = Modifier.alignByBaseline(),
            style = AppTheme.Typography.metricValue,
            color = AppTheme.Palette.textPrimary,
            maxLines = 1,
            softWrap = false,
            minScale = AppTheme.MinScale.metricValue,
        )
    }
}

/** Progress bar at the card's bottom edge — orange start → lime band ink end, solid rest color on rest cards. */
@Composable
private fun ProgressBar(card: WorkCardValues) {
    // The fill is painted as the background of the inner box, so the horizontal gradient spans
    // only the filled width. At partial progress the whole orange-to-lime range is compressed into
    // the filled part.
    val fill: Brush =
        if (card.isRest) {
            SolidColor(AppTheme.Palette.rest)
        } else {
            Brush.horizontalGradient(
                listOf(AppTheme.Palette.bandOrange, AppTheme.Palette.bandInk(IntensityBandToken.Lime)),
            )
        }
    // The outer box draws the full-width track in the hairline color, and the inner box covers a
    // fraction of it.
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(AppTheme.LapCard.progressBar)
                .background(AppTheme.Palette.liveHairline),
        contentAlignment = Alignment.TopStart,
    ) {
        // The progress is converted to a Float and used as a width fraction, so 0.25 fills a
        // quarter of the track. Compose expects this fraction to be between 0 and 1.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth(card.displayProgress.toFloat())
                    .fillMaxHeight()
                    .background(fill),
        )
    }
}
