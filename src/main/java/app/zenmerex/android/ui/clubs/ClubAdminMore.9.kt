package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import app.zenmerex.android.sync.ClubHistoryEntry
import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.AppTheme
import java.time.Instant

@Composable
private fun LinkGlyph(icon: ImageVector, label: String, onClick: () -> Unit) {
    // The minimum size keeps the tap target at least ControlHeight.tap on each side, even when the
    // icon is drawn smaller.
    Box(
        Modifier
            .sizeIn(minWidth = AppTheme.ControlHeight.tap, minHeight = AppTheme.ControlHeight.tap)
            .clickable(
                role = Role.Button,
                onClickLabel = null,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        AppIcon(
            icon,
            label,
            tint = AppTheme.Palette.textPrimary,
            style = AppTheme.Typography.title3,
        )
    }
}

fun historyWhen(entry: ClubHistoryEntry, schedule: ClubSchedule, now: Instant): String {
    val base = schedule.moment(entry.at, now)
    // Entries made by the site itself are tagged with the app name.
    val suffix = if (entry.actorRole == "site") " · ZenmeRex" else ""
    // Only an exact, case-sensitive "site" role adds the suffix; any other role, null included,
    // returns the base text unchanged.
    return base + suffix
}
