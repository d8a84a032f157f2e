package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import app.zenmerex.android.sync.PendingAsk
import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.appSectionBody
import app.zenmerex.android.ui.shared.buttonLabelStyle

import com.composables.icons.lucide.Link
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.UserRoundCheck

object ClubsViewSingletons {

    /**
     * Full loading state for the clubs screen.
     */
    internal val `lambda$635988322`: @Composable () -> Unit = {
        LoadingState()
    }

    /**
     * PLAIN_LIST_HEADER_TOP sets the gap above the list header, added as its own item.
     */
    internal val `lambda$_1157997169`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(PLAIN_LIST_HEADER_TOP))
    }

    /**
     * Each pending ask gets appSectionBody so it lines up with the section bodies around it.
     */
    internal val `lambda$1343800893`: @Composable (PendingAsk) -> Unit = { ask ->
        PendingRow(ask, modifier = Modifier.appSectionBody())
    }

    /**
     * The sign-in label is an icon, an xs gap, then the text, all in buttonLabelStyle.
     */
    internal val `lambda$570815163`: @Composable RowScope.() -> Unit = {
        AppIcon(Lucide.UserRoundCheck, null, font = buttonLabelStyle)
        Spacer(Modifier.width(AppTheme.Spacing.xs))
        AppText(
            text = "Sign in",
            style = buttonLabelStyle,
        )
    }

    /**
     * The join label says a link or a code both work.
     */
    internal val `lambda$1783493866`: @Composable RowScope.() -> Unit = {
        AppIcon(Lucide.Link, null, font = buttonLabelStyle)
        Spacer(Modifier.width(AppTheme.Spacing.xs))
        AppText(
            text = "Join with a link or code",
            style = buttonLabelStyle,
        )
    }
}
