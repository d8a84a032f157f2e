/*
 * Lays out a workout title with an optional cost label, as a column or a row depending on the
 * density's needsStackedLayout flag. Both layouts use the same title style, a semibold
 * tabular-figure cost style and a secondary text color, and a null cost leaves only the title.
 */
package app.zenmerex.android.ui.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight

@Composable
fun WorkoutTitleLine(
    title: String,
    cost: String? = null,
    modifier: Modifier = Modifier,
) {
    val nameStyle = AppTheme.Typography.pageTitle
    // tnum asks the font for tabular, fixed-width digits, so costs with different digits take the
    // same width.
    val costStyle = AppTheme.Typography.subheadline.copy(
        fontWeight = FontWeight.SemiBold,
        fontFeatureSettings = "tnum",
    )
    val costInk = AppTheme.Palette.textSecondary
    // Large font scales put the cost below the title instead of beside it.
    val stacked = LocalDensity.current.needsStackedLayout

    if (stacked) {
        Column(
            modifier = modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro),
            horizontalAlignment = Alignment.Start,
        ) {
            AppText(text = title, style = nameStyle)
            if (cost != null) {
                AppText(text = cost, style = costStyle, color = costInk)
            }
        }
    } else {
        Row(
            modifier = modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Weight 1f gives the title all the width the cost leaves, pushing the cost to the
            // row's end, and both texts align by their first baseline despite different sizes.
            AppText(
                text = title,
                style = nameStyle,
                modifier = Modifier
                    .weight(1f)
                    .alignByBaseline(),
            )
            if (cost != null) {
                // The gap is added only with a cost, so a lone title gets no trailing space.
                Spacer(Modifier.width(AppTheme.Spacing.xs))
                // With softWrap off, the cost stays on one line and the title wraps instead.
                AppText(
                    text = cost,
                    style = costStyle,
                    color = costInk,
                    softWrap = false,
                    modifier = Modifier.alignByBaseline(),
                )
            }
        }
    }
}
