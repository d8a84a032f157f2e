/*
 * Draws a card title, an icon beside a headline, then the caller's trailing actions, all inside an
 * AdaptiveStack. The density's needsStackedLayout flag decides whether a weighted spacer is added
 * so the actions sit at the far right.
 */
package app.zenmerex.android.ui.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity

/** Titlu de card uniform: [icon] titlu, cu acțiuni în colțul de sus-dreapta. */
@Composable
fun CardHeader(
    icon: ImageVector,
    title: String,
    iconTint: Color? = null,
    modifier: Modifier = Modifier,
    trailing: @Composable () -> Unit = {},
) {
    // Read once per composition, so the spacer choice and the stack's layout come from the same
    // density.
    val stacked = LocalDensity.current.needsStackedLayout
    AdaptiveStack(
        AppTheme.Spacing.xs,
        modifier = modifier,
    ) {
        Row(
            modifier = Modifier.flexible(),
            horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null iconTint becomes Color.Unspecified, and the null content description leaves
            // the icon unlabeled.
            AppIcon(icon, null, tint = iconTint ?: Color.Unspecified, font = AppTheme.Typography.body)
            AppText(title, style = AppTheme.Typography.headline)
            // Pe un singur rând, spațiul rămas împinge acțiunile spre dreapta.
            if (!stacked) {
                Spacer(Modifier.weight(1f))
            }
        }
        // Trailing content is the stack's second child, placed after the title row.
        trailing()
    }
}
