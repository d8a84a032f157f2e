package app.zenmerex.android.ui.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.zenmerex.android.domain.PowerProfileFormat
import app.zenmerex.android.sync.PowerProfile
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.NavigationChevron
import app.zenmerex.android.ui.shared.appListBand

// Tappable card with a small power curve preview, a title and subtitle, and a chevron.
@Composable
fun PowerProfileCard(
    profile: PowerProfile?,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = appListBand(modifier)
            .clickable(onClick = onOpen)
            .padding(
                horizontal = AppTheme.Spacing.md,
                vertical = AppTheme.Spacing.sm
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm)
    ) {
        // The preview curve needs at least two points to draw.
        if (profile != null && profile.points.size > 1) {
            PowerCurveView(
                profile,
                profile.benchmarkSeconds,
                null,
                {},
                Modifier.width(120.dp),
                false,
                false,
                44.dp,
                false
            )
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline)
        ) {
            AppText(
                "Power profile",
                style = AppTheme.Typography.headline,
                color = AppTheme.Palette.textPrimary
            )
            AppText(
                cardSubtitle(profile),
                style = AppTheme.Typography.caption,
                color = AppTheme.Palette.textSecondary
            )
        }
        NavigationChevron(color = AppTheme.Palette.inkFaint)
    }
}

fun cardSubtitle(profile: PowerProfile?): String {
    // A null profile and an empty point list both fall back to the generic line, so the range text
    // only appears once there is data.
    val first = profile?.points?.firstOrNull() ?: return "Your best power for every duration"
    // last() cannot throw here because firstOrNull() already proved the list non-empty. With a
    // single point, first and last are the same, giving "X to X" even though the card draws no
    // curve.
    val last = profile.points.last()
    return "Your bests, ${PowerProfileFormat.duration(first.seconds)} " +
        "to ${PowerProfileFormat.duration(last.seconds)}"
}
