/*
 * Provides fixed composables for the clubs list screen. There is a loading state, a top spacer
 * item, a row builder for pending asks, and icon-plus-label contents for the sign in and join
 * buttons. Only pendingAskRowContent takes an argument; the others are plain slot or scope
 * lambdas.
 */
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
     * Wraps LoadingState with no arguments so that it fits a () -> Unit slot.
     */
    internal val clubsLoadingStateContent: @Composable () -> Unit = {
        LoadingState()
    }

    /**
     * The height comes from PLAIN_LIST_HEADER_TOP, not from a Spacing token.
     */
    internal val listHeaderTopSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(PLAIN_LIST_HEADER_TOP))
    }

    /**
     * Each call passes the given PendingAsk to PendingRow with the appSectionBody modifier, so
     * every pending ask gets the same section styling.
     */
    internal val pendingAskRowContent: @Composable (PendingAsk) -> Unit = { ask ->
        PendingRow(ask, modifier = Modifier.appSectionBody())
    }

    /**
     * Icon, xs gap and label, all in buttonLabelStyle, the same layout as the join button below.
     */
    internal val signInLabelContent: @Composable RowScope.() -> Unit = {
        AppIcon(Lucide.UserRoundCheck, null, font = buttonLabelStyle)
        Spacer(Modifier.width(AppTheme.Spacing.xs))
        AppText(
            text = "Sign in",
            style = buttonLabelStyle,
        )
    }

    /**
     * Same layout as signInLabelContent, with the Link icon.
     */
    internal val joinWithLinkOrCodeLabelContent: @Composable RowScope.() -> Unit = {
        AppIcon(Lucide.Link, null, font = buttonLabelStyle)
        Spacer(Modifier.width(AppTheme.Spacing.xs))
        AppText(
            text = "Join with a link or code",
            style = buttonLabelStyle,
        )
    }
}
