package app.zenmerex.android.ui.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.paddingFromBaseline
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Gap between the controls row and the large title strip. */
private val BAR_BOTTOM_GAP = 10.dp

/** Height of the expanded large-title strip. */
private val LARGE_STRIP = 52.dp

/** Space from the strip's bottom edge up to the title's baseline. */
private val LARGE_TITLE_BASELINE = 15.5.dp

/**
 * App navigation bar used across screens.
 *
 * The controls row centers [title] between slots for [leading] and [trailing]
 * actions; when [large] is set, the same [title] moves into a left-aligned
 * large-title strip below the controls row.
 */
@Composable
fun AppNavigationBar(
    title: String,
    modifier: Modifier = Modifier,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    large: Boolean = false,
) {
    // Controls row + optional large-title strip. When large, the inline title
    // row is empty (large title takes over); when inline, the large strip is
    // omitted entirely.
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Controls row at the fixed nav-bar height, the headline centered so
        // long titles can never collide with leading/trailing controls.
        InlineBar(
            title = if (large) "" else title,
            leading = leading,
            trailing = trailing,
        )
        // The gap is added in both modes, so the inline bar's total height includes it too.
        Spacer(Modifier.height(BAR_BOTTOM_GAP))
        if (large) {
            LargeTitleStrip(title)
        }
    }
}

/**
 * The large-title strip. The [title] sits at the strip's bottom-left,
 * its baseline resting [LARGE_TITLE_BASELINE] above the strip floor.
 */
@Composable
private fun LargeTitleStrip(title: String) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(LARGE_STRIP)
            .padding(horizontal = AppTheme.Spacing.md, vertical = 0.dp),
        contentAlignment = Alignment.BottomStart,
    ) {
        // The baseline offset is measured from the text's last baseline, so its height varies with
        // the font.
        AppText(
            text = title,
            modifier = Modifier.paddingFromBaseline(bottom = LARGE_TITLE_BASELINE),
            style = AppTheme.Typography.largeTitle.copy(fontWeight = FontWeight.Bold),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
    }
}

/**
 * The compact nav-bar row at the nav-bar control height. A custom layout keeps
 * the headline on the true center axis even when the leading and trailing
 * slots differ in width.
 */
@Composable
private fun InlineBar(
    title: String,
    modifier: Modifier = Modifier,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    val sidePadding = AppTheme.Spacing.md
    Layout(
        contents = listOf<@Composable () -> Unit>(
            {
                if (leading != null) BarItem(Modifier.padding(start = sidePadding)) { leading() }
            },
            {
                AppText(
                    text = title,
                    style = AppTheme.Typography.headline,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.Center,
                    softWrap = false,
                )
            },
            {
                if (trailing != null) BarItem(Modifier.padding(end = sidePadding)) { trailing() }
            },
        ),
        modifier = modifier
            .fillMaxWidth()
            .height(AppTheme.Control.navBar),
        measurePolicy = remember {
            MultiContentMeasurePolicy { (leadingMeasurables, titleMeasurables, trailingMeasurables), constraints ->
                val width = constraints.maxWidth
                val height = constraints.maxHeight
                // The fixed bar height makes the min and max equal. Loosening the min keeps
                // children from stretching to the full bar size.
                val looseConstraints = constraints.copy(minWidth = 0, minHeight = 0)

                // Measure the side controls first and reserve the wider side so
                // the headline remains centered on the bar.
                val leadingPlaceables = leadingMeasurables.map { it.measure(looseConstraints) }
                val trailingPlaceables = trailingMeasurables.map { it.measure(looseConstraints) }
                // Only the wider side counts, so a narrow leading slot next to a wide trailing one
                // still leaves the title centered. An empty slot measures nothing and counts as 0.
                val sideWidth = maxOf(
                    leadingPlaceables.maxOfOrNull { it.width } ?: 0,
                    trailingPlaceables.maxOfOrNull { it.width } ?: 0,
                )
                // The title always keeps at least the md spacing from each edge, even when neither
                // side slot has content.
                val overlap = maxOf(
                    sideWidth + AppTheme.Spacing.xs.roundToPx(),
                    AppTheme.Spacing.md.roundToPx(),
                )
                // Both sides give up the same width so the title's center stays on the bar's
                // center. For example, a 400px bar whose wider side is 48px with an 8px extra gap
                // (overlap 56) leaves the title at most 288px. A bar narrower than both
                // reservations gets 0 instead of a negative width.
                val titleMaxWidth = (width - (overlap * 2)).coerceAtLeast(0)
                val titlePlaceables = titleMeasurables.map {
                    it.measure(looseConstraints.copy(maxWidth = titleMaxWidth))
                }

                layout(width, height) {
                    leadingPlaceables.forEach {
                        // placeRelative mirrors x in right-to-left layouts, so leading moves to
                        // the right edge there.
                        it.placeRelative(x = 0, y = (height - it.height) / 2)
                    }
                    trailingPlaceables.forEach {
                        it.placeRelative(x = width - it.width, y = (height - it.height) / 2)
                    }
                    titlePlaceables.forEach {
                        // The title is centered on the full bar width, not on the space between
                        // the slots.
                        it.placeRelative(x = (width - it.width) / 2, y = (height - it.height) / 2)
                    }
                }
            }
        },
    )
}

@Composable
private fun BarItem(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The padding sits outside the minimum size, so each slot is at least a nav-bar-sized square
    // plus its edge padding.
    Box(
        modifier = modifier.defaultMinSize(AppTheme.Control.navBar, AppTheme.Control.navBar),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}
