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
import com.composables.icons.lucide.Copy
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Trash

// Composable lambdas used by the app component gallery: the highlighted rows, the avatar row
// and the workout action labels.
internal object ComposableSingletonsAppComponentGalleryKt {

    // --- Row ---
    private val ColumnOfHighlightedRows: @Composable ColumnScope.() -> Unit = { ->
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .appListBand(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Dividers go only before rows after the first, so three rows get two dividers and
            // none at the edges; index 1 is the one shown as selected.
            listOf("A row like any other.", "The one you are on.", "And another after it.").forEachIndexed { index, it ->
                if (index > 0) HairlineDivider(AppTheme.Palette.separator)
                val press = AppPress.Row
                // The press handler is empty, so tapping shows the row's press state without any
                // action.
                AppText(
                    text = it,
                    modifier = Modifier
                        .fillMaxWidth()
                        .appRowHighlight(selected = (index == 1))
                        .appPress(press) {}
                        .padding(AppTheme.Spacing.md),
                )
            }
        }
    }

    private val RowOfAvatars: @Composable ColumnScope.() -> Unit =
        @Composable {
            Row(
                horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // One avatar is left without a ring and one gets the live ring, so both forms
                // appear side by side.
                InitialsAvatar(name = "Jonas Berglund")
                InitialsAvatar(name = "Anna", ring = AppTheme.Palette.live)
            }
        }

    private val ColumnOfWorkoutActions: @Composable ColumnScope.() -> Unit =
        @Composable {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                WorkoutActionRowLabel(
                    icon = Lucide.Copy,
                    label = "Duplicate",
                )
                SystemDivider()
                // Only this action is marked destructive, so it sits next to a plain one for
                // comparison.
                WorkoutActionRowLabel(
                    icon = Lucide.Trash,
                    label = "Delete",
                    destructive = true,
                )
            }
        }

}
