package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.ReleaseMode
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.ui.shared.AppInsertionRow
import app.zenmerex.android.ui.shared.AppTag
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.NavigationChevron
import app.zenmerex.android.ui.shared.TagKind
import app.zenmerex.android.ui.shared.TagStyle
import app.zenmerex.android.ui.shared.bandedRow
import app.zenmerex.android.ui.shared.menuHeader
import java.time.Instant
import java.util.UUID

/**
 * The series settings page's list: the head (name, mode, dates and progress), how the series
 * releases its workouts (switching mode or changing its schedule opens the change sheet), the
 * workouts in their places, and the row that adds one. Taps report through the page's setters.
 */
internal fun seriesList(
    places: List<ClubWorkoutItem>,
    summary: SeriesSummary,
    mode: ReleaseMode,
    clubColour: String?,
    schedule: ClubSchedule,
    switching: (ReleaseMode?) -> Unit,
    series: SeriesSummary,
    now: Instant,
    editing: (UUID?) -> Unit,
    removing: (ClubWorkoutItem?) -> Unit,
    runner: AdminRunner,
    adding: (Boolean) -> Unit,
    scope: LazyListScope,
) = with(scope) {
    clubPageHead {
        Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs)) {
            AppText(
                summary.name,
                style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
                color = AppTheme.Palette.inkMuted,
            )
            AppText("Series settings", style = AppTheme.Typography.pageTitle)
            AppTag(mode.label, kind = TagKind.Club(clubColour), style = TagStyle.Inline)
            AppText(
                adminSeriesSubline(summary, mode, schedule),
                style = AppTheme.Typography.subheadline,
                color = AppTheme.Palette.textSecondary,
            )
        }
    }

    menuHeader("Release", key = "band-release")
    // Sequence always comes first.
    listOf(ReleaseMode.Sequence, ReleaseMode.Custom).forEachIndexed { i, m ->
        bandedRow("mode-${m.raw}", leadingRule = i == 0) {
            val current = m == mode
            // Switching to one at a time is refused once the workouts have results.
            val blocked = !current && m == ReleaseMode.Sequence && !summary.canSwitchToSequence
            AdminChoiceRow(
                m.label,
                current,
                { switchModeUnlessCurrent(current, m, switching) },
                detail = when {
                    current -> "Current"
                    blocked -> "Not once its workouts have results"
                    else -> "Switch — see what moves first"
                },
                disabled = blocked || runner.busy,
            )
        }
    }
    // Picking the mode already in force means changing its schedule.
    bandedRow("change-schedule") {
        Row(
            modifier = Modifier
                .clickable(enabled = !runner.busy, role = Role.Button) { switching(mode) }
                .clubMenuRow(),
            horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppText(
                if (mode == ReleaseMode.Sequence) "Change the rhythm" else "Change the series' dates",
                style = AppTheme.Typography.subheadline,
                modifier = Modifier.weight(1f),
            )
            NavigationChevron()
        }
    }

    menuHeader("The workouts", places.size.takeIf { it > 0 }?.toString(), "band-places")
    places.forEachIndexed { i, w ->
        bandedRow("place-${w.id}", leadingRule = i == 0) {
            workoutRow(w, series, mode, now, schedule, summary, clubColour, editing, removing)
        }
    }
    // The add row opens the band only when no workout comes before it.
    bandedRow("add-workout", leadingRule = places.isEmpty()) {
        AppInsertionRow(
            "Add workout",
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = !runner.busy, role = Role.Button) { adding(true) }
                .clubMenuRow(),
        )
    }
}

/**
 * Archives ([archived] true) or restores the series [seriesId], then reloads the list and tells the
 * caller. Does nothing without a client.
 */
internal fun clubSeriesListViewArchive(
    client: SyncClient?,
    runner: AdminRunner,
    clubId: UUID,
    reload: suspend () -> Unit,
    onChanged: suspend () -> Unit,
    seriesId: UUID,
    archived: Boolean,
) {
    val api = client ?: return
    runner.run({ api.setSeriesArchived(clubId, seriesId, archived) }) {
        reload()
        onChanged()
    }
}
