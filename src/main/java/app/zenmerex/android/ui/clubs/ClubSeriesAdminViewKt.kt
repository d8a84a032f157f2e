package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight

import app.zenmerex.android.domain.CompletionDisplay
import app.zenmerex.android.sync.ReleaseMode
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.NavigationChevron

@Composable
private fun SeriesListRow(
    s: SeriesSummary,
    group: SeriesGroup,
    schedule: ClubSchedule,
    onOpen: () -> Unit,
    onArchive: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .combinedClickable(
                role = Role.Button,
                onLongClickLabel = "Archive",
                onClick = onOpen,
                onLongClick = onArchive,
            )
            .heightIn(min = AppTheme.Control.menuRowMin)
            .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.sm),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weighted so the name column takes the leftover width while the percentage and chevron
        // keep their natural size.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline)) {
            AppText(s.name, style = AppTheme.Typography.body.copy(fontWeight = FontWeight.Bold))
            AppText(
                seriesListSubline(s),
                style = AppTheme.Typography.footnote,
                color = AppTheme.Palette.textSecondary,
            )
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline),
            horizontalAlignment = Alignment.End,
        ) {
            // Upcoming rows show no completion percentage.
            if (group != SeriesGroup.ComingUp) {
                AppText(
                    CompletionDisplay.percent(s.clubAverage),
                    style = AppTheme.Typography.headline.copy(fontFeatureSettings = "tnum"),
                )
            }
            seriesListWhen(s, group, schedule)?.let {
                AppText(
                    it,
                    style = AppTheme.Typography.caption.copy(fontWeight = FontWeight.SemiBold),
                    color = AppTheme.Palette.textTertiary,
                )
            }
        }
        NavigationChevron()
    }
}

/** Subline: "<releaseMode> · <opened> of <total> out" for a sequence series,
 *  else "<n> workouts". Omit a segment whose data is absent. */
fun seriesListSubline(s: SeriesSummary): String {
    val parts = mutableListOf<String>()
    val mode = s.releaseMode
    if (mode != null) parts += mode.label
    val opened = s.openedCount
    val total = s.placeCount
    // The "opened of total" form needs a positive place count, so a sequence with no count or a
    // zero count falls back to a plain count. For example, 3 opened of 10 places reads "<label> ·
    // 3 of 10 out".
    if (mode == ReleaseMode.Sequence && opened != null && total != null && total > 0) {
        parts += "$opened of $total out"
    } else {
        // The place count wins over the workout count whenever it is present, even for series that
        // are not sequences. Only exactly one is singular, so zero reads "0 workouts".
        val n = total ?: s.workoutCount
        parts += "$n workout${if (n == 1) "" else "s"}"
    }
    // With no release mode only the count remains, so no separator is printed.
    return parts.joinToString(" · ")
}

private fun seriesListWhen(s: SeriesSummary, group: SeriesGroup, schedule: ClubSchedule): String? =
    when (group) {
        // Upcoming row shows the open date.
        SeriesGroup.ComingUp ->
            (s.opensAt ?: s.nextOpensAt)?.let { "Opens " + schedule.day(it, forWhen = false) }
        // Running series shows its close.
        SeriesGroup.Running -> s.closesAt?.let { "until " + schedule.day(it, forWhen = false) }
        // Finished series show when it wrapped.
        SeriesGroup.Finished -> s.closesAt?.let { "ended " + schedule.day(it, forWhen = false) }
    }
