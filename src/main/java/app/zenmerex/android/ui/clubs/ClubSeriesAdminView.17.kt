package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import app.zenmerex.android.domain.CompletionDisplay
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.SeriesPlacement
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import com.composables.icons.lucide.Layers
import com.composables.icons.lucide.Lucide
import java.util.UUID

// Choice between keeping the workout in Always open as well, or only in the series.
@Composable
private fun ColumnScope.placementMenuSectionContent(
    keeping: Boolean,
    series: SeriesSummary,
    keepOpen: MutableState<Boolean>,
) {
    // Both rows write the caller's keepOpen, but their selected state comes from keeping, which is
    // not read back from keepOpen here.
    AdminChoiceRow(
        title = "Keep it in Always open too",
        selected = keeping,
        onClick = { keepOpen.value = true },
        body = "Members can row it any time, as now",
    )
    ClubMenuDivider()
    // Negating keeping guarantees exactly one of the two choices shows as selected.
    AdminChoiceRow(
        title = "Only in ${series.name}",
        selected = !keeping,
        onClick = { keepOpen.value = false },
        body = "It leaves Always open",
    )
}

// One series placement: its name, its dates, and the done share when known.
@Composable
private fun AlsoInRow(p: SeriesPlacement, schedule: ClubSchedule) {
    Row(
        modifier = clubMenuRow(Modifier),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ClubMenuIconTile(Lucide.Layers)
        // Weight 1 lets this column take the leftover width, pushing the percentage to the
        // trailing edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline),
        ) {
            AppText(
                p.seriesName,
                style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
            )
            // The range call can yield null, so a generic label stands in and the second line is
            // never blank.
            AppText(
                schedule.range(p.opensAt, p.closesAt) ?: "The series' dates",
                style = AppTheme.Typography.caption,
                color = AppTheme.Palette.textSecondary,
            )
        }
        // With no done share the trailing text is left out entirely, so the name column fills the
        // row instead of showing an empty or zero value.
        p.donePercent?.let {
            // Tabular figures give every digit the same width, so percentages line up between
            // placement rows.
            AppText(
                CompletionDisplay.percent(it),
                style = AppTheme.Typography.subheadline.copy(fontFeatureSettings = "tnum"),
                color = AppTheme.Palette.textSecondary,
            )
        }
    }
}

/**
 * The entry sheet for a series workout.
 */
@Composable
fun SeriesEntrySheet(
    clubId: UUID,
    workout: ClubWorkoutItem,
    series: SeriesSummary,
    onDismiss: () -> Unit,
    onDone: () -> Unit,
    siblings: List<ClubWorkoutItem> = emptyList(),
    client: SyncClient? = null,
    timeZone: String? = null,
) = ClubSheet(onDismiss) { modifier ->
    SeriesEntrySheetContent(clubId, workout, series, onDismiss, onDone, siblings, client, timeZone, modifier)
}
