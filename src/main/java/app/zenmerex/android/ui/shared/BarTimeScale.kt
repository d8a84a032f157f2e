package app.zenmerex.android.ui.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

import app.zenmerex.android.domain.IntervalBar
import app.zenmerex.android.domain.LiveFormat
import app.zenmerex.android.domain.WorkoutEstimate
import app.zenmerex.android.domain.WorkoutTemplate

/**
 * Bar-mode timeline readout above a multi-step interval bar: base `0:00` at the left and the
 * workout's **total estimated duration** at the right. When the layout doesn't need stacking
 * it also shows a `total/2` tick in between.
 *
 * Time text stays on a single line and auto-sizes from the style's font size down to a
 * [0.5]× floor instead of wrapping.
 *
 * Rendered only for a **multi-step** template; nothing is emitted at all (no layout cost)
 * otherwise, or when the workout can't be estimated.
 */
@Composable
fun BarTimeScale(
    template: WorkoutTemplate,
    modifier: Modifier = Modifier,
    pb5kSeconds: Int? = null,
) {
    // Keyed on both inputs, so the estimate is recomputed only when the template or the 5k time
    // changes; null means render nothing.
    val total = remember(template, pb5kSeconds) {
        if (!IntervalBar.isMultiStep(template, pb5kSeconds)) null
        else WorkoutEstimate.seconds(template, pb5kSeconds)
    }
    // Returning here emits no Row at all, so a single-step or unestimable workout takes no
    // vertical space.
    if (total == null) return
    val tickStyle = AppTheme.Typography.caption2
        .copy(color = AppTheme.Palette.textSecondary, fontFeatureSettings = "tnum")
    // The `total/2` tick is dropped when the current density calls for a stacked layout.
    val showTotalHalf = !LocalDensity.current.needsStackedLayout
    // Labels keep their natural widths; the weighted spacers between them carry
    // all the space distribution.
    val base = modifier
        .fillMaxWidth()
        // Hidden from accessibility.
        .clearAndSetSemantics {}
    Row(
        modifier = base,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        ScaleLabel("0:00", tickStyle)
        Air()
        // The midpoint label and its trailing gap go together, so the row always alternates label,
        // gap, label.
        if (showTotalHalf) {
            // Midpoint of the estimate, e.g. an 1800-second total labels its middle tick from
            // 900.0 seconds.
            ScaleLabel(LiveFormat.mmss(total / 2.0), tickStyle)
            Air()
        }
        ScaleLabel(LiveFormat.mmss(total), tickStyle)
    }
}

/** Flexible gap between two labels, never narrower than the micro spacing. */
@Composable
private fun RowScope.Air() {
    // Equal weights split the leftover width evenly between gaps; the minimum keeps labels from
    // touching when the row is tight.
    Spacer(Modifier.weight(1f).widthIn(min = AppTheme.Spacing.micro))
}

/**
 * With a 12sp style, labels shrink in 0.25sp steps and never go below 6sp.
 */
@Composable
private fun ScaleLabel(text: String, style: TextStyle) {
    BasicText(
        text = text,
        modifier = Modifier.trimLineLeading(style),
        style = style,
        softWrap = false,
        maxLines = 1,
        // Shrinks down to half the style's size rather than wrapping or clipping early.
        autoSize = TextAutoSize.StepBased(
            minFontSize = style.fontSize * 0.5f,
            maxFontSize = style.fontSize,
            stepSize = 0.25.sp,
        ),
    )
}
