/*
 * Provides fixed composables for the club detail view. Slot lambdas cover the empty and loading
 * states of the shared workouts area. Lazy item lambdas add a gap and a caption for the weekly
 * sessions list. Each is a single instance created when the object is first used.
 */
package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.EmptyStateView
import app.zenmerex.android.ui.shared.LoadingRows

import com.composables.icons.lucide.LayoutList
import com.composables.icons.lucide.Lucide

object ClubDetailViewSingletons {

    internal val noSharedWorkoutsContent: @Composable () -> Unit = {
        EmptyStateView(
            icon = Lucide.LayoutList,
            title = "No shared workouts yet.",
            compact = true,
            modifier = Modifier.fillMaxWidth(),
        )
    }

    /**
     * Shows exactly two placeholder rows, whereas the members view calls LoadingRows with its
     * default count.
     */
    internal val twoLoadingRowsContent: @Composable () -> Unit = {
        LoadingRows(count = 2)
    }

    /**
     * A lazy item holding only a Spacer of AppTheme.Spacing.lg height.
     */
    internal val detailLgSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(AppTheme.Spacing.lg))
    }

    /**
     * The caption fills the row width, with md horizontal and xs vertical padding. It uses caption
     * style in the secondary text colour, so it reads as a note under the list heading.
     */
    internal val weeklySessionsCaptionItem: @Composable LazyItemScope.() -> Unit = {
        AppText(
            text = "All sessions each member rowed this week.",
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.xs),
            style = AppTheme.Typography.caption,
            color = AppTheme.Palette.textSecondary,
        )
    }
}
