/*
 * Supplies the inside of the race board button as a RowScope lambda. A trophy icon, the label and
 * a trailing arrow are laid out in a row, separated by xs gaps.
 */
package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.buttonLabelStyle

import com.composables.icons.lucide.ArrowUpRight
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Trophy

object `ComposableSingletons$ClubWorkoutViewKt` {

    /**
     * The trophy and the label use buttonLabelStyle. The trailing arrow instead takes caption
     * style in bold, so its size follows the caption style and not the button label.
     */
    internal val raceBoardLabelContent: @Composable RowScope.() -> Unit = {
        AppIcon(Lucide.Trophy, null, font = buttonLabelStyle)
        Spacer(Modifier.width(AppTheme.Spacing.xs))
        AppText(
            text = "See the race board",
            style = buttonLabelStyle,
        )
        Spacer(Modifier.width(AppTheme.Spacing.xs))
        AppIcon(Lucide.ArrowUpRight, null, font = AppTheme.Typography.caption.copy(fontWeight = FontWeight.Bold))
    }
}
