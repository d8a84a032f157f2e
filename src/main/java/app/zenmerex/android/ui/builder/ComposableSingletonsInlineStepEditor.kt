/*
 * Supplies icon-only content for the move-up and move-down buttons of the step editor as two
 * RowScope lambdas, each created once. Each lambda draws one arrow AppIcon in footnote typography
 * and passes no tint.
 */
package app.zenmerex.android.ui.builder

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.AppTheme

import com.composables.icons.lucide.ArrowDown
import com.composables.icons.lucide.ArrowUp
import com.composables.icons.lucide.Lucide

internal object ComposableSingletonsInlineStepEditor {
    /**
     * Because contentDescription is null, any accessible label for moving a step has to come from
     * the button that hosts this content.
     */
    val moveUpButtonContent: @Composable RowScope.() -> Unit = { ->
        AppIcon(
            vector = Lucide.ArrowUp,
            contentDescription = null,
            font = AppTheme.Typography.footnote
        )
    }
    val moveDownButtonContent: @Composable RowScope.() -> Unit = { ->
        AppIcon(
            vector = Lucide.ArrowDown,
            contentDescription = null,
            font = AppTheme.Typography.footnote
        )
    }
}
