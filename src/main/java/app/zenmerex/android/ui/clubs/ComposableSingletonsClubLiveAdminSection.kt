/*
 * Supplies the inside of a Share button as a RowScope lambda, laid out as an icon, an xs gap and
 * the label. The icon and the label both take buttonLabelStyle.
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

import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Share

object ClubLiveAdminSectionSingletons {

    /**
     * The icon is given buttonLabelStyle as its font, the same style as the label text, so both
     * are sized from one style.
     */
    internal val shareLabelContent: @Composable RowScope.() -> Unit = {
            AppIcon(Lucide.Share, null, font = buttonLabelStyle)
            Spacer(Modifier.width(AppTheme.Spacing.xs))
            AppText(
                text = "Share",
                style = buttonLabelStyle,
            )
        }
}
