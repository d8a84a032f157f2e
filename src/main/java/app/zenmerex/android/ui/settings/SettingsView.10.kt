package app.zenmerex.android.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.AppPress
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.MenuSection
import app.zenmerex.android.ui.shared.appPress
import com.composables.icons.lucide.LogOut
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Trash2

/** Footer actions: sign out and delete account. */
@Composable
private fun FootActions(deleting: Boolean, onSignOut: () -> Unit, onDelete: () -> Unit) {
    Column(
        modifier = Modifier.padding(top = AppTheme.Spacing.lg, bottom = AppTheme.Spacing.md),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        MenuSection {
            FootRow("Sign out", Lucide.LogOut, AppTheme.Palette.textPrimary, enabled = true, onSignOut)
        }
        MenuSection {
            // Disabled while a deletion is running, so it cannot be started twice. Sign out stays
            // enabled regardless.
            FootRow("Delete account", Lucide.Trash2, AppTheme.Palette.error, enabled = !deleting, onDelete)
        }
    }
}

/** A pressable footer row with an icon and a title; dimmed while disabled. */
@Composable
private fun FootRow(
    title: String,
    glyph: ImageVector,
    ink: Color,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // appPress comes before padding, so the whole padded row is the press target. heightIn comes
    // after padding, so the tap minimum applies inside the micro padding and the row ends up
    // taller than tap.
    val rowModifier = Modifier
        .fillMaxWidth()
        .appPress(AppPress.Row, enabled, onClick = onClick)
        .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.micro)
        .heightIn(min = AppTheme.ControlHeight.tap)
        .alpha(if (enabled) 1f else AppTheme.Control.disabledOpacity)

    Row(
        modifier = rowModifier,
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No content description because the title text beside the icon already names the action.
        AppIcon(icon = glyph, contentDescription = null, tint = ink, style = AppTheme.Typography.subheadline)
        AppText(title, style = AppTheme.Typography.subheadline, color = ink)
    }
}
