/*
 * Builds the body of a delete-workout button from two composable lambdas stored as object
 * properties. deleteWorkoutButtonContent is the RowScope slot. It sets LocalInk to the danger
 * colour and then draws deleteWorkoutLabel. That label lays out an icon and text in a vertically
 * centred row with extra-small spacing. The icon and text also set the danger colour explicitly,
 * so their colour does not come from LocalInk.
 */
package app.zenmerex.android.ui.builder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment

import app.zenmerex.android.ui.shared.buttonLabelStyle
import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.LocalInk

import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Trash

/**
 * Object properties are initialised once, so every recomposition reuses the same lambda instances.
 */
internal object ComposableSingletonsBuilderView {
    // Trash icon and "Delete workout" label, both in the danger colour.
    val deleteWorkoutLabel: @Composable () -> Unit = { ->
        Row(
            horizontalArrangement = Arrangement.spacedBy(space = AppTheme.Spacing.xs),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon is decorative because the text beside it names the action, so it has no
            // content description.
            AppIcon(
                vector = Lucide.Trash,
                contentDescription = null,
                tint = AppTheme.Palette.danger,
                font = AppTheme.Typography.subheadline
            )
            AppText(
                text = "Delete workout",
                style = buttonLabelStyle,
                color = AppTheme.Palette.danger
            )
        }
    }
    // Button content that provides the danger colour as ink for the label.
    val deleteWorkoutButtonContent: @Composable RowScope.() -> Unit = { -> CompositionLocalProvider(
        LocalInk provides AppTheme.Palette.danger,
        content = deleteWorkoutLabel
    ) }
}
