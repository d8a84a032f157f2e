package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import app.zenmerex.android.domain.CompletionDisplay
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.LeaderEntry
import app.zenmerex.android.sync.ScheduleState
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.NavigationChevron
import app.zenmerex.android.ui.shared.AppText
import java.time.Instant
import java.util.UUID

/**
 * Returns zero, one or two figures, with the completion figure always ahead of the schedule
 * figure.
 */
fun workoutFigures(
    workout: ClubWorkoutItem,
    memberCount: Int?,
    entry: ClubSeriesEntry?,
    now: Instant,
    schedule: ClubSchedule,
    brand: Color?,
    warning: Color,
    donePercent: Int?,
): List<ClubFigure> {
    val figures = mutableListOf<ClubFigure>()
    // A percentage when one is given, otherwise the count out of the members, only when
    // there are members.
    val doneCount = workout.doneCount
    if (donePercent != null) {
        figures += ClubFigure(CompletionDisplay.percent(donePercent), "have rowed it")
    } else if (doneCount != null && memberCount != null && memberCount > 0) {
        // For example, 7 done of 20 members shows "7" with " of 20".
        figures += ClubFigure("$doneCount", "have rowed it", of = " of $memberCount")
    }
    // Appended only when the schedule gives a figure, so a workout can show completion alone.
    scheduleFigure(workout, entry, now, schedule, brand, warning)?.let { figures += it }
    return figures
}

private fun scheduleFigure(
    workout: ClubWorkoutItem,
    entry: ClubSeriesEntry?,
    now: Instant,
    schedule: ClubSchedule,
    brand: Color?,
    warning: Color,
): ClubFigure? = when (entry?.state) {
    ScheduleState.CLOSED -> entry.closesAt?.let {
        ClubFigure(schedule.moment(it, now), "closed", valueIsMoment = true)
    } ?: ClubFigure("Closed", "", valueIsMoment = true)
    // CLOSING and OPEN render the same: the warning colour when it closes today, otherwise brand,
    // which may be null.
    ScheduleState.CLOSING -> entry.closesAt?.let {
        ClubFigure(
            schedule.moment(it, now),
            "open until",
            valueIsMoment = true,
            valueColor = if (entry.closesToday(now, schedule)) warning else brand,
        )
    }
    ScheduleState.OPEN -> entry.closesAt?.let {
        ClubFigure(
            schedule.moment(it, now),
            "open until",
            valueIsMoment = true,
            valueColor = if (entry.closesToday(now, schedule)) warning else brand,
        )
    }
    ScheduleState.UPCOMING -> entry.opensAt?.let {
        ClubFigure(schedule.moment(it, now), "opens", valueIsMoment = true)
    }
    // With no series entry, the workout's own window is used; when unavailable, "Not open" takes
    // the value slot and the window text moves to the label.
    null -> workout.window?.let {
        ClubFigure(if (workout.available) it else "Not open", if (workout.available) "window" else it, valueIsMoment = true)
    }
}

@Composable
private fun NeighbourRow(
    w: ClubWorkoutItem,
    seriesId: UUID,
    ownResults: Map<UUID, LeaderEntry>?,
    now: Instant,
    schedule: ClubSchedule,
    onClick: () -> Unit,
) {
    val e = entry(w, seriesId)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onClick)
            .heightIn(min = AppTheme.Control.logRowHeight)
            .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.xs),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An empty string still takes the minimum width, so titles line up whether or not a row
        // has a position; "tnum" keeps the digits equal width.
        AppText(
            text = e?.position?.toString() ?: "",
            modifier = Modifier.widthIn(min = AppTheme.Control.clubPlaceColumn),
            style = AppTheme.Typography.subheadline.copy(
                fontWeight = FontWeight.Black,
                fontFeatureSettings = "tnum",
            ),
            color = AppTheme.Palette.textTertiary,
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline),
            horizontalAlignment = Alignment.Start,
        ) {
            AppText(
                text = w.title,
                style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
                color = if (e?.isUpcoming() == true) AppTheme.Palette.textSecondary else AppTheme.Palette.textPrimary,
            )
            // A null results map or no result for this workout passes null, and no caption is
            // drawn when neighbourLine returns null.
            neighbourLine(e, ownResults?.get(w.id), now, schedule)?.let { (text, tone, mine) ->
                AppText(
                    text = text,
                    style = AppTheme.Typography.caption.copy(
                        fontWeight = if (mine) FontWeight.Bold else FontWeight.Normal,
                    ),
                    color = when (tone) {
                        ClubOverview.Tone.Done -> AppTheme.Palette.success
                        ClubOverview.Tone.Soon -> AppTheme.Palette.warning
                        else -> AppTheme.Palette.textTertiary
                    },
                )
            }
        }
        NavigationChevron()
    }
}
