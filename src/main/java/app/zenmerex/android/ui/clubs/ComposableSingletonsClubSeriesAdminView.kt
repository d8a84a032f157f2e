/*
 * Provides the compact, full-width empty state shown when a club has no series.
 */
package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import app.zenmerex.android.ui.shared.EmptyStateView

import com.composables.icons.lucide.Layers
import com.composables.icons.lucide.Lucide

object ClubSeriesAdminViewSingletons {

    /**
     * Uses the Layers icon and the same compact, full-width layout as the other empty states.
     */
    internal val noSeriesContent: @Composable () -> Unit = {
            EmptyStateView(
                icon = Lucide.Layers,
                title = "No series yet.",
                compact = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
}
