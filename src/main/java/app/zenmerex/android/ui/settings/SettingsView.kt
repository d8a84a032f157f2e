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

import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.RefreshCw

// Empty composable slot content.
internal val SettingsEmptySlot: @Composable () -> Unit = {}

/**
 * Icon, an xs gap, then the label. One label style keeps the icon and text the same size.
 */
@Composable
fun RowScope.SyncNowButtonContent() {
    val labelStyle = getButtonLabelStyle()
    AppIcon(Lucide.RefreshCw, null, labelStyle = labelStyle)
    Spacer(Modifier.width(AppTheme.Spacing.xs))
    AppText("Sync now", style = labelStyle)
}
