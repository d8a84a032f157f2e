package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp

import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.LocalIsDark
import app.zenmerex.android.ui.shared.iosShadow

/** Compact figure strip — one quiet panel of figure cells.
 *
 *  - **`columns <= 1`** — the cells side by side on a single row, split by hairlines.
 *  - **`columns >= 2`** — a grid of [columns] cells per row, a horizontal hairline between
 *    rows; a short last row keeps its cells aligned with the columns above.
 *
 *  Each cell shows the value (with its optional tail) over a caps label. The screen-reader
 *  summary ([contentDescription]) reads every figure whole. */
@Composable
fun ClubFigureStrip(
    figures: List<ClubFigure>,
    modifier: Modifier = Modifier,
    columns: Int = 0,
) {
    val shape = AppTheme.Shape.continuous(AppTheme.Radius.panel)
    // No shadow in dark mode — the surface stays flat.
    val surfaceShadow = if (LocalIsDark.current) Modifier else Modifier.iosShadow(
        AppTheme.Palette.ink.copy(alpha = AppTheme.Elevation.surfaceOpacity),
        AppTheme.Elevation.surfaceRadius,
        AppTheme.Elevation.surfaceY,
        shape,
    )
    // Zero, one or a negative count all fall back to the single row.
    val grid = columns >= 2
    // Below the first accessibility size the grid cells keep their caps label on one line.
    val oneLine = grid && LocalDensity.current.fontScale < AppTheme.TypeScale.accessibility1
    // The shadow comes before the clip so the clip does not cut it off. The clip comes before the
    // background so the fill follows the panel's corners.
    val panel = modifier
        .fillMaxWidth()
        .then(surfaceShadow)
        .clip(shape)
        .background(AppTheme.Palette.surface)
        .border(AppTheme.Spacing.hairline, AppTheme.Palette.containerBorder, shape)
        // One readable summary instead of separate value/tail/label fragments.
        .clearAndSetSemantics {
            // A figure with value "12", tail "km" and label "Rides" reads "12km Rides", and
            // figures are joined by ", ". An empty list gives an empty description.
            contentDescription =
                figures.joinToString(", ") { "${it.value}${it.tail.orEmpty()} ${it.label}" }
        }
    if (!grid) {
        // Single-line row: the equal-weight cells split it into equal columns.
        Row(panel.height(IntrinsicSize.Min)) {
            figures.forEachIndexed { i, figure ->
                if (i > 0) VerticalRule()
                Cell(figure, Modifier.weight(1f), half = false, oneLine = false)
            }
        }
    } else {
        Column(panel) {
            // For example, 5 figures with 3 columns chunk into rows of 3 and 2. The second row
            // holds 2 cells, 1 rule and 1 spacer.
            figures.chunked(columns).forEachIndexed { r, rowFigures ->
                if (r > 0) Box(
                    Modifier.fillMaxWidth().height(AppTheme.Spacing.hairline)
                        .background(AppTheme.Palette.hairline),
                )
                // Each grid row takes the intrinsic minimum height so its rules span exactly that
                // row's tallest cell.
                Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min)) {
                    for (i in 0 until columns) {
                        // A hairline goes only before a filled cell, so the spacers in a short
                        // last row get no rule.
                        if (i > 0 && i < rowFigures.size) VerticalRule()
                        if (i < rowFigures.size) {
                            Cell(rowFigures[i], Modifier.weight(1f), half = true, oneLine = oneLine)
                        } else {
                            // Empty slot keeps a short last row aligned with the columns above.
                            Spacer(Modifier.weight(1f))
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun VerticalRule() {
    // This draws a full-height rule only inside a row sized to intrinsic minimum height. Without
    // that, fillMaxHeight would take whatever height the parent allows.
    Box(
        Modifier.width(AppTheme.Spacing.hairline).fillMaxHeight()
            .background(AppTheme.Palette.hairline),
    )
}

@Composable
private fun Cell(
    figure: ClubFigure,
    modifier: Modifier,
    half: Boolean,
    oneLine: Boolean,
) {
    // Phrase figures take the smaller headline size. Tabular digits keep numbers the same width
    // from cell to cell.
    val valueStyle = (if (figure.phrase) AppTheme.Typography.headline else AppTheme.Typography.title2)
        .copy(fontWeight = FontWeight.ExtraBold, fontFeatureSettings = "tnum")
    val tailStyle = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold)
    // The figure's value reads full-strength, its tail tertiary.
    val valueInk = figure.ink ?: AppTheme.Palette.textPrimary
    val tailInk = AppTheme.Palette.textTertiary
    Column(
        modifier = modifier.fillMaxHeight().padding(
            // Grid cells take the narrower horizontal inset.
            horizontal = if (half) AppTheme.Spacing.sm else AppTheme.Spacing.md,
            vertical = AppTheme.Spacing.smPlus,
        ),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro),
        horizontalAlignment = Alignment.Start,
    ) {
        val figuredValue = buildAnnotatedString {
            withStyle(valueStyle.toSpanStyle().copy(color = valueInk)) { append(figure.value) }
            figure.tail?.let { tail ->
                withStyle(tailStyle.toSpanStyle().copy(color = tailInk)) { append(tail) }
            }
        }
        // Kotlin's uppercase() is locale-invariant, so the label casing does not change with the
        // device language.
        val labelText = figure.label.uppercase()
        if (oneLine) {
            // The value stays on one line, shrinking to fit down to 80% of its size.
            val valueFontSize = valueStyle.fontSize
            val fittingValue = valueStyle.copy(color = valueInk)
            BasicText(
                text = figuredValue,
                style = fittingValue,
                softWrap = false,
                maxLines = 1,
                autoSize = TextAutoSize.StepBased(
                    minFontSize = valueFontSize * 0.8f,
                    maxFontSize = valueStyle.fontSize,
                ),
            )
            OneLineLabel(labelText)
        } else {
            BasicText(
                text = figuredValue,
                style = valueStyle.copy(color = valueInk),
            )
            AppText(
                labelText,
                style = AppTheme.Typography.capsLabel,
                color = AppTheme.Palette.textSecondary,
            )
        }
    }
}

/** The caps label on one line: tracked when it fits the width, otherwise untracked,
 *  shrinking and ending in "…". */
@Composable
private fun OneLineLabel(text: String) {
    val tracked = AppTheme.Typography.metricLabel.copy(
        color = AppTheme.Palette.textSecondary,
        letterSpacing = AppTheme.Control.bandTracking.sp,
    )
    // The untracked copy differs only in letter spacing and serves as the narrow-width fallback.
    val plain = tracked.copy(letterSpacing = 0.sp)
    Layout(
        content = {
            BasicText(text, style = tracked, softWrap = false, maxLines = 1)
            BasicText(
                text,
                style = plain,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
                autoSize = TextAutoSize.StepBased(
                    minFontSize = plain.fontSize * 0.8f,
                    maxFontSize = plain.fontSize,
                ),
            )
        },
        modifier = Modifier.fillMaxWidth(),
    ) { measurables, constraints ->
        val free = constraints.copy(minWidth = 0)
        // Measure the tracked line unbounded to learn whether it fits.
        val tracked = measurables[0].measure(free.copy(maxWidth = Int.MAX_VALUE))
        // The tracked line is always measured, but only one line is placed. The untracked fallback
        // is measured against the real width only when the tracked line is wider than that width.
        val shown = if (tracked.width <= constraints.maxWidth) tracked
        else measurables[1].measure(free)
        // The label takes the full offered width and the height of whichever line is shown.
        layout(constraints.maxWidth, shown.height) {
            shown.place(0, 0)
        }
    }
}
