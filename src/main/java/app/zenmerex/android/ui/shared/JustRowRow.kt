/*
 * Shows a collapsible header for the "Just Row" option, and a start button below it while
 * expanded. Tapping the header only calls onToggle; the caller holds isExpanded, flips it and
 * passes it back. That value picks both the accessibility action label and whether the button
 * exists.
 */
package app.zenmerex.android.ui.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.FirstBaseline
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight

/**
 * No state is kept here, so if the caller never updates isExpanded, the button never appears.
 */
@Composable
fun JustRowRow(
    isExpanded: Boolean,
    onToggle: () -> Unit,
    onStart: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.sm),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .appPress(AppPress.Row, onClick = onToggle)
                    .semantics(mergeDescendants = true) {
                        contentDescription = "Just Row"
                        onClick(label = if (isExpanded) "Folds it closed" else "Folds it open") {
                            onToggle()
                            true
                        }
                    },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // weight(1f) gives the text column all the width left after the spacer and chevron.
            // alignBy(FirstBaseline) makes the title's first baseline the row's shared alignment
            // line.
            Column(
                modifier = Modifier.weight(1f).alignBy(FirstBaseline),
                verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.tight),
                horizontalAlignment = Alignment.Start,
            ) {
                AppText(
                    text = "Just Row",
                    style =
                        AppTheme.Typography.headline.copy(
                            fontWeight = FontWeight.Bold,
                        ),
                )
                AppText(
                    text = "No plan · records until you stop",
                    style = AppTheme.Typography.caption,
                    color = AppTheme.Palette.textSecondary,
                )
            }
            // The gap is the sum of three spacing tokens, added as Dp values.
            Spacer(modifier = Modifier.width(AppTheme.Spacing.sm + AppTheme.Spacing.xs + AppTheme.Spacing.sm))
            // Aligns the chevron's bottom edge with the title's first baseline
            DisclosureChevron(
                isExpanded = isExpanded,
                modifier = Modifier.alignBy { it.measuredHeight },
            )
        }
        // Collapsing removes the button from composition rather than hiding it.
        if (isExpanded) {
            // The arguments are positional, so their order must match AppButton's parameter order.
            AppButton(
                onStart,
                Modifier.semantics {
                    contentDescription = "Start Just Row"
                },
                ButtonVariant.Primary,
                ButtonSize.Big,
                true,
            ) {
                AppText(text = "Start Just Row")
            }
        }
    }
}
