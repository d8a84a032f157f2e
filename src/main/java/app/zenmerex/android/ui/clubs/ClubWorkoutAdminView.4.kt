package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.LiveEvents
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import java.time.Instant
import java.util.UUID

// Settings screen for a club workout: lays out its title and heading and hands the rest to the manage section.
@Composable
fun ClubWorkoutSettingsView(
    clubId: UUID, workout: ClubWorkoutItem, clubName: String, modifier: Modifier = Modifier,
    clubColour: String? = null, client: SyncClient? = null,
    onChanged: suspend () -> Unit = {}, onRemoved: () -> Unit = {},
    previewSeries: List<SeriesSummary>? = null, timeZone: String? = null,
    now: Instant = Instant.now(), onEdit: ((WorkoutTemplate) -> Unit)? = null,
    edited: WorkoutTemplate? = null, onEditHandled: () -> Unit = {},
    previewLive: LiveEvents? = null,
) {
    // Arguments are passed by position, so they must stay in the section's parameter order;
    // clubName, clubColour and timeZone all accept strings, so a swap there would still compile.
    ClubWorkoutManageSection(
        clubId, workout, clubName, modifier, clubColour, client, onChanged, onRemoved,
        previewSeries, timeZone, now, onEdit, edited, onEditHandled, previewLive,
    ) {
        // The workout title sits above the page heading as a small muted label, spaced by micro
        // and aligned to the start edge.
        Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro), horizontalAlignment = Alignment.Start) {
            AppText(workout.title, style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
                color = AppTheme.Palette.inkMuted)
            AppText("Workout settings", style = AppTheme.Typography.pageTitle)
        }
    }
}
