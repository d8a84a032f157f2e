package app.zenmerex.android.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.getButtonLabelStyle

import com.composables.icons.lucide.Compass
import com.composables.icons.lucide.Lucide

/**
 * Meant for a button's row: icon, a small gap, then the label.
 */
@Composable
fun RowScope.OpenLogbookButtonContent() {
    // Read the label style once so the icon and the text share the same size.
    val labelStyle = getButtonLabelStyle()
    AppIcon(Lucide.Compass, null, labelStyle = labelStyle)
    Spacer(Modifier.width(AppTheme.Spacing.xs))
    AppText("Open Logbook applications", style = labelStyle)
}
