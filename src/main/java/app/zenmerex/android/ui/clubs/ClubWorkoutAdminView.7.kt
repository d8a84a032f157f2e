package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight

import app.zenmerex.android.domain.BrandColour
import app.zenmerex.android.sync.ClubWorkoutEdit
import app.zenmerex.android.sync.SeriesPlacement
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.NavigationChevron
import app.zenmerex.android.ui.shared.color

import com.composables.icons.lucide.Layers
import com.composables.icons.lucide.Lucide

/**
 * Builds the text shown before saving an edit that leaves existing results on the board; the noun
 * is singular only for exactly one, so zero reads "0 results".
 */
fun decisionMessage(edit: ClubWorkoutEdit): String {
    val n = edit.losing
    val results = if (n == 1) "result" else "results"
    return "${edit.whatChanged}\n\nThe $n $results" +
        " already on the board stay there, and they were set against the old version \u2014 so the board stops comparing like with like.\n\nSaving as a new workout leaves this one, and its board, exactly as they are."
}

// Joins the placement ("Place 3 of 5") and the series' date range into one line.
fun placementLine(
    p: SeriesPlacement,
    schedule: ClubSchedule,
): String {
    val parts = mutableListOf<String>()
    val position = p.position
    val placeCount = p.placeCount
    if (position != null) {
        // A place count is shown only alongside a position; a count with no position adds nothing.
        parts += if (placeCount != null) "Place $position of $placeCount" else "Place $position"
    }
    // schedule.range may return null, and the fallback text means the line is never empty: the
    // date part is always present, even when there is no place.
    parts += schedule.range(p.opensAt, p.closesAt) ?: "The series' dates"
    return parts.joinToString(" · ")
}

@Composable
private fun PlacementRow(
    p: SeriesPlacement,
    series: SeriesSummary?,
    clubColour: String,
    schedule: ClubSchedule,
    onClick: () -> Unit,
) {
    // An unrecognised club colour falls back to the primary text colour.
    val brand = BrandColour.color(clubColour) ?: AppTheme.Palette.textPrimary
    // Null when the series is unknown; otherwise whether this placement keeps its own dates.
    val own = series?.let { p.hasOwnDates(it) }
    // The row responds to taps only when the series is known; in that case the own-dates badge
    // below is also left out.
    Row(
        modifier =
            Modifier
                .clickable(
                    enabled = series != null,
                    role = Role.Button,
                    onClick = onClick,
                )
                .clubMenuRow(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ClubMenuIconTile(icon = Lucide.Layers, colour = brand)
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline),
            horizontalAlignment = Alignment.Start,
        ) {
            AppText(p.seriesName, style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold))
            // Tabular figures ("tnum") give every digit the same width, so places and dates line
            // up from row to row.
            AppText(
                placementLine(p, schedule),
                style = AppTheme.Typography.caption.copy(fontFeatureSettings = "tnum"),
                color = AppTheme.Palette.textSecondary,
            )
        }
        own?.let { isOwn ->
            AppText(
                text = if (isOwn) "Own dates" else "Follows",
                style = AppTheme.Typography.caption.copy(fontWeight = if (isOwn) FontWeight.SemiBold else FontWeight.Normal),
                color = if (isOwn) brand else AppTheme.Palette.textSecondary,
            )
        }
        NavigationChevron()
    }
}
