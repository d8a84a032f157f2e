package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import app.zenmerex.android.sync.SchedulePreview
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText

// Draws a single schedule change: its position, its title, and the series dates
// after and before the change.
@Composable
private fun ChangeRow(change: SchedulePreview.Change, schedule: ClubSchedule) {
    Row(
        modifier = Modifier.clubMenuRow(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.Top
    ) {
        // A change with no position shows empty text, but the minimum width still reserves the
        // column so titles in every row line up; "tnum" gives digits equal widths for the same
        // reason.
        AppText(
            text = change.position?.toString().orEmpty(),
            modifier = Modifier.widthIn(min = AppTheme.Control.clubPlaceColumn),
            style = AppTheme.Typography.subheadline.copy(
                fontWeight = FontWeight.Black,
                fontFeatureSettings = "tnum"
            ),
            color = AppTheme.Palette.textTertiary
        )
        Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline)) {
            AppText(
                change.title,
                style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold)
            )
            // When range yields null, a generic phrase stands in for the dates.
            AppText(
                schedule.range(change.opensAt, change.closesAt) ?: "The series' dates",
                style = AppTheme.Typography.caption
            )
            // The fallback is lowercase here because it follows "was".
            AppText(
                "was ${schedule.range(change.wasOpensAt, change.wasClosesAt) ?: "the series' dates"}",
                style = AppTheme.Typography.caption,
                color = AppTheme.Palette.textTertiary
            )
        }
    }
}
