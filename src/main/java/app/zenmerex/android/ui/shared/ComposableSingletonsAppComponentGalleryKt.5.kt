package app.zenmerex.android.ui.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Plus

/**
 * Each lambda is held once in this object, so every composition reuses the same instance instead
 * of allocating a new one.
 */
internal object `ComposableSingletons$AppComponentGalleryKt` {
    val `lambda$_1313168920`: @Composable () -> Unit =
        @Composable {
            // The empty onClick makes the button inert, so only its look is shown.
            AppBarButton(
                symbol = Lucide.Plus,
                contentDescription = "Add a workout",
                onClick = {},
            )
        }

    val `lambda$_308246355`: @Composable ColumnScope.() -> Unit =
        @Composable {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
                horizontalAlignment = Alignment.Start,
            ) {
                // The three bars cover both slots filled, action only, and no slots with favored
                // set.
                AppNavigationBar(
                    title = "Session",
                    navigationIcon = `lambda$_1060322640`,
                    action = `lambda$205748145`,
                )
                AppNavigationBar(
                    title = "Workouts",
                    action = `lambda$_1313168920`,
                )
                AppNavigationBar(
                    title = "Benchmarks",
                    favored = true,
                )
            }
        }
}
