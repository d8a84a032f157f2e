package app.zenmerex.android.ui.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.CircleCheck
import com.composables.icons.lucide.CircleUser
import com.composables.icons.lucide.Heart
import com.composables.icons.lucide.LayoutList
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.RadioTower
import com.composables.icons.lucide.Settings
import com.composables.icons.lucide.Users

// Composable lambdas for the app component gallery: the icon row, the status banners,
// the create-workout button and the empty-state views.
object ComposableSingletons {
    /**
     * Each val is built once, on first access to the object, so every caller gets the same lambda
     * instance.
     */
    object AppComponentGalleryKt {
        val iconRowContent: @Composable ColumnScope.() -> Unit = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Each disc varies one option group: defaults, background alpha, disc size, icon
                // size, then an explicit background with a separate icon tint.
                IconDisc(Lucide.Heart, tint = AppTheme.Palette.Heart)
                IconDisc(Lucide.RadioTower, tint = AppTheme.Palette.Live, backgroundAlpha = 0.22f)
                IconDisc(Lucide.Settings, discSize = 32.dp, tint = AppTheme.Palette.TextSecondary)
                IconDisc(Lucide.CircleUser, discSize = 38.dp, tint = AppTheme.Palette.Live, iconSize = AppTheme.Typography.Title3)
                IconDisc(Lucide.RadioTower, discSize = 40.dp, background = AppTheme.Palette.CardInner, iconTint = AppTheme.Palette.TextSecondary)
            }
        }
        val statusBannersContent: @Composable ColumnScope.() -> Unit = {
            Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs)) {
                // Only this banner passes an icon. The Working banner leaves it at the parameter's
                // default.
                StatusBanner(StatusTone.Ready, "Ready — pull to begin", icon = Lucide.CircleCheck)
                StatusBanner(StatusTone.Working, "Loading workout onto the erg…")
            }
        }
        /**
         * No ColumnScope receiver, so it fits a plain composable slot such as the trailing slot of
         * EmptyStateView below.
         */
        val createWorkoutButton: @Composable () -> Unit = {
            AppButton("Create workout", onClick = {}, variant = ButtonVariant.Primary)
        }
        val emptyStatesContent: @Composable ColumnScope.() -> Unit = {
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.lg), horizontalAlignment = Alignment.CenterHorizontally) {
                EmptyStateView(
                    Lucide.LayoutList,
                    "No workouts yet",
                    "Tap + to design a new interval workout.",
                    trailing = createWorkoutButton,
                )
                // Unlike the first view, this one spans the full width, shows a chevron and is
                // drawn as a card with vertical padding.
                EmptyStateView(
                    Lucide.Users,
                    "You're not in any clubs yet.",
                    "Join with a club code.",
                    showChevron = true,
                    modifier = Modifier.fillMaxWidth().appCard(0.dp).padding(vertical = AppTheme.Spacing.md),
                )
            }
        }
    }

}
