/*
 * Builds shared metric and stat cells for cards, plus a text suffix for rest durations.
 * MetricColumn stacks a caption, a large value and a sub line inside a fixed-height column, so
 * neighbouring cells line up. StatCell puts the value above a caption. Both draw the value "—" in
 * the secondary text colour. CapLabel supplies the caption for both.
 */
package app.zenmerex.android.ui.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp

import app.zenmerex.android.domain.DurationDisplay
import app.zenmerex.android.domain.Rounding

/**
 * Rounds the seconds with Rounding.halfAwayFromZeroToInt before formatting, so fractional input is
 * never passed to DurationDisplay.formatSeconds.
 */
fun restFoldSuffix(seconds: Double): String =
    "r:" + DurationDisplay.formatSeconds(Rounding.halfAwayFromZeroToInt(seconds))

/** Cap-tracked caption used for metric and stat labels. */
@Composable
fun CapLabel(
    text: String,
    color: Color = AppTheme.Palette.textSecondary,
    tracking: Float = AppTheme.Control.dataTracking,
    maxLines: Int = Int.MAX_VALUE,
    modifier: Modifier = Modifier,
) = Box(
    modifier = modifier.height(AppTheme.MetricCell.labelLine),
    contentAlignment = Alignment.Center,
) {
    // The fixed labelLine height on the Box keeps captions the same height whether or not the text
    // is empty. Overflow is cut with an ellipsis once maxLines is reached.
    AppText(
        text = text,
        style = AppTheme.Typography.metricLabel.copy(letterSpacing = fixedSp(tracking)),
        color = color,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * The column height is fixed at MetricCell.height. The two weighted spacers share the leftover
 * space, so the value sits centred between the caption and the sub line.
 */
@Composable
fun MetricColumn(
    label: String,
    value: String,
    sub: String = "",
    valueColor: Color = AppTheme.Palette.textPrimary,
    labelColor: Color = AppTheme.Palette.textSecondary,
    subColor: Color = AppTheme.Palette.textPrimary,
    modifier: Modifier = Modifier,
    smallTenth: Boolean = false,
) {
    Column(
        modifier = modifier.fillMaxWidth().height(AppTheme.MetricCell.height),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CapLabel(label, labelColor)
        Spacer(Modifier.weight(1f).heightIn(min = AppTheme.Spacing.tight))
        val valueInk = if (value == "—") AppTheme.Palette.textSecondary else valueColor
        // With smallTenth, the value is split at its first '.'. For example, "12.5" becomes "12"
        // in the hero style and ".5" in the smaller tenth style. A value with no dot falls through
        // to the single-text branch.
        val dot = if (smallTenth) value.indexOf('.') else -1
        if (dot >= 0) {
            // alignByBaseline on both parts lines up the two font sizes on a shared text baseline.
            Row(verticalAlignment = Alignment.Top) {
                AppText(
                    value.substring(0, dot),
                    modifier = Modifier.alignByBaseline(),
                    style = AppTheme.Typography.metricValueHero,
                    color = valueInk,
                    maxLines = 1,
                )
                AppText(
                    value.substring(dot),
                    modifier = Modifier.alignByBaseline(),
                    style = AppTheme.Typography.metricValueHeroTenth,
                    color = valueInk,
                    maxLines = 1,
                )
            }
        } else {
            // Only this branch gets minScale, so a long value without a split can shrink to fit
            // one line.
            AppText(
                value,
                style = AppTheme.Typography.metricValueHero,
                color = valueInk,
                maxLines = 1,
                minScale = AppTheme.MinScale.metricValue,
            )
        }
        Spacer(Modifier.weight(1f).heightIn(min = AppTheme.Spacing.tight))
        // An empty sub still takes up subLine height, which keeps the value in the same place
        // across cells.
        Box(modifier = Modifier.height(AppTheme.MetricCell.subLine),
            contentAlignment = Alignment.Center) {
            AppText(sub, style = AppTheme.Typography.metricSub, color = subColor)
        }
    }
}

@Composable
fun StatCell(
    label: String,
    value: String,
    valueColor: Color = AppTheme.Palette.textPrimary,
    labelColor: Color = AppTheme.Palette.textSecondary,
    spacing: Dp = AppTheme.Spacing.hairline,
    compressesValue: Boolean = false,
    alignment: Alignment.Horizontal = Alignment.CenterHorizontally,
    modifier: Modifier = Modifier,
) {
    val valueInk = if (value == "—") AppTheme.Palette.textSecondary else valueColor
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(spacing),
            horizontalAlignment = alignment) {
        // When compressesValue is set, the value stays on one unwrapped line and may shrink to
        // MinScale.statValue. Otherwise it wraps freely and is never scaled.
        AppText(
            value,
            style = AppTheme.Typography.metricValue,
            color = valueInk,
            maxLines = if (compressesValue) 1 else Int.MAX_VALUE,
            softWrap = !compressesValue,
            minScale = if (compressesValue) AppTheme.MinScale.statValue else null,
        )
        // The caption is limited to one line and uses capsTracking instead of CapLabel's default
        // tracking.
        CapLabel(label, labelColor, AppTheme.Control.capsTracking, maxLines = 1)
    }
}
