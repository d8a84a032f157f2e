/*
 * Renders optional body text in the secondary text color across the full width, optionally
 * followed by a hairline divider below it.
 */
package app.zenmerex.android.ui.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
fun WorkoutDescriptionText(
    text: String?,
    modifier: Modifier = Modifier,
    rule: Boolean = false,
) {
    // Null or empty text renders nothing at all, so no divider or spacing appears either.
    if (text.isNullOrEmpty()) return
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.md),
        horizontalAlignment = Alignment.Start,
    ) {
        AppText(
            text = text,
            modifier = Modifier.fillMaxWidth(),
            style = AppTheme.Typography.body,
            color = AppTheme.Palette.textSecondary,
        )
        // The column's spacedBy arrangement places the divider one md spacing below the text.
        if (rule) {
            HairlineDivider(color = AppTheme.Palette.hairline)
        }
    }
}
