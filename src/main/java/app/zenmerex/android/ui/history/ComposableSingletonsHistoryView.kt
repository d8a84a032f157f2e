/*
 * Builds the sign-in button's label once as a composable row fragment: an icon, a small spacer,
 * then the text, with icon and text both given the shared button label style.
 */
package app.zenmerex.android.ui.history

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.buttonLabelStyle
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.UserRoundCheck

internal object ComposableSingletonsHistoryView {
    /** Label of the sign-in button. */
    @JvmField
    val signInLabel: @Composable RowScope.() -> Unit = {
        AppIcon(vector = Lucide.UserRoundCheck, contentDescription = null, font = buttonLabelStyle)
        Spacer(modifier = Modifier.width(AppTheme.Spacing.xs))
        AppText(text = "Sign in", style = buttonLabelStyle)
    }
}
