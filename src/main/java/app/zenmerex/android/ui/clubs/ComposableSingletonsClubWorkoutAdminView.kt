/*
 * Provides fixed composables for the club workout admin view: an empty state, a note explaining
 * when a workout stays hidden, and a lazy-list spacer. Each is one shared instance created on
 * first use of the object.
 */
package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.EmptyStateView

import com.composables.icons.lucide.LayoutList
import com.composables.icons.lucide.Lucide

object `ComposableSingletons$ClubWorkoutAdminViewKt` {

    /**
     * Uses the LayoutList icon, the same one as the detail view's no-shared-workouts state, but
     * with its own title.
     */
    internal val noClubWorkoutsContent: @Composable () -> Unit = {
            EmptyStateView(
                icon = Lucide.LayoutList,
                title = "No club workouts yet.",
                compact = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }

    /**
     * The layout comes from Modifier.clubMenuRow(). The text is subheadline style in inkMuted.
     * Only text is shown here; nothing in this lambda hides or shows a workout.
     */
    internal val hiddenWorkoutNoteContent: @Composable () -> Unit = {
            AppText(
                text = "Hidden — members don't see it anywhere. Add it to a series or open it on its own to show it.",
                modifier = Modifier.clubMenuRow(),
                style = AppTheme.Typography.subheadline,
                color = AppTheme.Palette.inkMuted,
            )
        }

    /**
     * A lazy item holding only a Spacer of AppTheme.Spacing.lg height.
     */
    internal val workoutAdminLgSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(AppTheme.Spacing.lg))
    }
}
