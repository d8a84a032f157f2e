/*
 * Shows the newest entries of a string list in a full-width card, under a semibold caption title,
 * one monospaced row per entry.
 */
package app.zenmerex.android.ui.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

/** A card with a title above the last [limit] entries of [lines], one per row. */
@Composable
fun LogTailView(
    lines: List<String>,
    limit: Int = 12,
    title: String = "Log tail",
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth().appCard(),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline),
    ) {
        AppText(title, style = AppTheme.Typography.caption.copy(fontWeight = FontWeight.SemiBold), color = AppTheme.Palette.textSecondary)
        lines.takeLast(limit).forEach {
            AppText(it, style = AppTheme.Typography.logMono, color = AppTheme.Palette.textSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
