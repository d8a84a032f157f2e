/*
 * Supplies the inside of the Paste button in the join club sheet as a RowScope lambda.
 */
package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.buttonLabelStyle

import com.composables.icons.lucide.ClipboardPaste
import com.composables.icons.lucide.Lucide

object JoinClubSheetSingletons {

    /**
     * The icon takes footnote style and the gap is Spacing.micro, both smaller than the
     * buttonLabelStyle icon and xs gap used by the other button labels. The text keeps
     * buttonLabelStyle.
     */
    internal val pasteLabelContent: @Composable RowScope.() -> Unit = {
        AppIcon(Lucide.ClipboardPaste, null, font = AppTheme.Typography.footnote)
        Spacer(Modifier.width(AppTheme.Spacing.micro))
        AppText(
            text = "Paste",
            style = buttonLabelStyle,
        )
    }
}
