/*
 * Provides fixed composables for the club admin view: two equal lazy-list spacer items, a page
 * title and a compact empty state for when no join requests are waiting.
 */
package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.EmptyStateView

import com.composables.icons.lucide.Clock
import com.composables.icons.lucide.Lucide

object `ComposableSingletons$ClubAdminViewKt` {

    /**
     * The LazyItemScope receiver lets this be passed directly as the content of a lazy list item.
     */
    internal val adminLgSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(AppTheme.Spacing.lg))
    }

    /**
     * Same height as adminLgSpacerItem but a separate instance, so either gap can be resized
     * without moving the other.
     */
    internal val adminSecondLgSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(AppTheme.Spacing.lg))
    }

    internal val joinRequestsTitleContent: @Composable () -> Unit = {
        AppText(
            text = "Requests to join",
            style = AppTheme.Typography.pageTitle,
        )
    }

    /**
     * Uses the Clock icon and the same compact, full-width empty state layout as the other club
     * screens.
     */
    internal val noJoinRequestsContent: @Composable () -> Unit = {
        EmptyStateView(
            icon = Lucide.Clock,
            title = "Nobody is waiting.",
            compact = true,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
