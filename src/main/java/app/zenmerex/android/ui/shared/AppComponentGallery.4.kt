package app.zenmerex.android.ui.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Shows coloured circles with captions below them, laid out in a [SqueezingRow].
 */
@Composable
private fun SwatchRow(items: List<Pair<String, Color>>) {
    SqueezingRow(AppTheme.Spacing.md) {
        items.forEach { (label, color) ->
            Column(
                verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    Modifier
                        .size(32.dp)
                        .clip(CircleShape)
                        .background(color)
                        .border(AppTheme.Spacing.hairline, AppTheme.Palette.separator, CircleShape),
                )
                CapsLabel(label)
            }
        }
    }
}

/**
 * Lays children in a row, vertically centred, with [spacing] between them.
 * Each child is capped at its intrinsic (unwrapped) width; when the total
 * exceeds the available width, the narrower children keep their ideal width
 * and the rest share the remaining space equally, wrapping instead of being
 * cut off.
 */
@Composable
private fun SqueezingRow(
    spacing: Dp,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val policy = remember(spacing) {
        object : MeasurePolicy {
            override fun MeasureScope.measure(
                measurables: List<Measurable>,
                constraints: Constraints,
            ): MeasureResult {
                // Without this, an empty row would get a spacing of -gap and maxOf would throw on
                // an empty list.
                if (measurables.isEmpty()) return layout(0, 0) {}
                val gap = spacing.roundToPx()
                val totalSpacing = gap * (measurables.size - 1)
                // Width the child needs with no wrapping, which is the most it is ever given.
                val idealWidths = measurables.map { it.maxIntrinsicWidth(Int.MAX_VALUE) }
                // Spacing wider than the row leaves 0 px for children instead of a negative width.
                val available = (constraints.maxWidth - totalSpacing).coerceAtLeast(0)
                // Greedy fair allocation: small children keep their ideal
                // width, large ones wrap within whatever is left.
                val order = idealWidths.indices.sortedBy { idealWidths[it] }
                var remaining = available
                var remainingCount = measurables.size
                val placeables = arrayOfNulls<Placeable>(measurables.size)
                for (i in order) {
                    // Fair share of what is left among the children not yet measured; because the
                    // order is ascending, width a narrow child leaves unused goes to the wider
                    // ones. Example: 300 px available and ideals of 50, 200 and 200 give 50, then
                    // 250/2 = 125 each.
                    val maxWidth = minOf(idealWidths[i], remaining / remainingCount)
                    val placeable = measurables[i].measure(
                        Constraints(maxWidth = maxWidth.coerceAtLeast(0), maxHeight = constraints.maxHeight),
                    )
                    placeables[i] = placeable
                    // Kept at zero or above so later shares never go negative.
                    remaining = (remaining - placeable.width).coerceAtLeast(0)
                    remainingCount--
                }
                // Every slot is filled, because order holds each index once.
                val height = placeables.maxOf { it!!.height }
                val width = (placeables.sumOf { it!!.width } + totalSpacing)
                    .coerceIn(constraints.minWidth, constraints.maxWidth)
                return layout(width, height) {
                    var x = 0
                    placeables.forEach { placeable ->
                        placeable!!
                        // placeRelative mirrors the x position in right-to-left layouts.
                        placeable.placeRelative(x, (height - placeable.height) / 2)
                        x += placeable.width + gap
                    }
                }
            }
        }
    }
    Layout(content = content, modifier = modifier, measurePolicy = policy)
}
