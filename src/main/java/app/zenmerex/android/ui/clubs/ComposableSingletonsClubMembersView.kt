/*
 * Provides the three fixed states of the club members list: empty, failed and loading. The empty
 * and failed states are compact, full-width views told apart by icon and title.
 */
package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import app.zenmerex.android.ui.shared.EmptyStateView
import app.zenmerex.android.ui.shared.LoadingRows

import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.TriangleAlert
import com.composables.icons.lucide.Users

object ClubMembersViewSingletons {

    internal val noMembersContent: @Composable () -> Unit = {
        EmptyStateView(
            icon = Lucide.Users,
            title = "No members to show.",
            compact = true,
            modifier = Modifier.fillMaxWidth(),
        )
    }

    /**
     * TriangleAlert marks a failed load, distinct from the Users icon shown when the list is
     * simply empty.
     */
    internal val membersLoadErrorContent: @Composable () -> Unit = {
        EmptyStateView(
            icon = Lucide.TriangleAlert,
            title = "Couldn't load the members.",
            compact = true,
            modifier = Modifier.fillMaxWidth(),
        )
    }

    /**
     * Calls LoadingRows with its default row count, unlike the two-row placeholder in
     * ClubDetailViewSingletons.
     */
    internal val membersLoadingRowsContent: @Composable () -> Unit = {
        LoadingRows()
    }
}
