package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import java.time.Instant
import java.util.UUID

private fun readEffortRatio(effortRatio: MutableState<Double>): Double = effortRatio.value

private fun writeEffortRatio(effortRatio: MutableState<Double>, value: Double) {
    effortRatio.value = value
}

private fun openRaceBoard(columnScope: ColumnScope, uriHandler: UriHandler, raceBoard: String) {
    // Best-effort launch; failures are ignored.
    runCatching { uriHandler.openUri(raceBoard) }
}

@Composable
private fun RaceLines(workout: ClubWorkoutItem, turnout: String) {
    Column(
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro),
        horizontalAlignment = Alignment.Start,
    ) {
        AppText(
            text = listOfNotNull(workout.grandPrixLine ?: "Grand Prix", turnout).joinToString(" \u00b7 "),
            style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
            color = AppTheme.Palette.ink,
        )
        val race = buildAnnotatedString {
            withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append("Ride it in Grand Prix") }
            workout.game?.code?.let { append(" \u00b7 code $it") }
        }
        // Selectable so the code can be copied.
        androidx.compose.foundation.text.selection.SelectionContainer {
            androidx.compose.foundation.text.BasicText(
                text = race,
                style = AppTheme.Typography.subheadline.copy(color = AppTheme.Palette.inkMuted),
            )
        }
    }
}

fun raceCountingRule(workout: ClubWorkoutItem): String =
    if (workout.isGrandPrix && workout.countingRule.isEmpty()) {
        ClubWorkoutItem.grandPrixCountingFallback(workout.game?.code)
    } else workout.countingRule

fun seriesTag(
    series: SeriesSummary?,
    workout: ClubWorkoutItem,
    entry: ClubSeriesEntry?,
    contextSeriesId: UUID? = null,
): String? {
    // The name comes first from the summary, then from this workout's placement in the context
    // series, then from the workout itself.
    val name = series?.name
        ?: contextSeriesId?.let { placement(workout, it)?.seriesName }
        ?: workout.seriesName
        ?: return null
    // With no place, only the name is shown; otherwise it reads like "Spring Cup · workout 3 of
    // 8".
    val place = seriesTagPlace(entry, series) ?: return name
    return "$name \u00b7 $place"
}

fun seriesTagPlace(entry: ClubSeriesEntry?, series: SeriesSummary?): String? {
    val position = entry?.position ?: return null
    // The entry's own count takes precedence over the series count.
    val total = entry?.placeCount ?: series?.placeCount ?: return null
    return "workout $position of $total"
}

fun wrongErgNote(clubErg: ErgType?, current: ErgType?): String? {
    // A missing current erg still shows the note when the club has one.
    if (clubErg == null || current == clubErg) return null
    return "This club counts ${clubErg.label} results only"
}

private fun seriesProgress(series: app.zenmerex.android.sync.SeriesSummary?): String? {
    val done = series?.doneSoFar ?: return null
    val opened = series.openedCount ?: return null
    // An opened count of zero or less shows nothing rather than "2 of 0 so far".
    if (opened <= 0) return null
    return "$done of $opened so far"
}

/**
 * Returns at most the nearest earlier and nearest later sibling in the same series; admins see
 * every sibling, members only open ones plus this workout.
 */
private fun neighbours(
    workout: ClubWorkoutItem,
    seriesId: UUID?,
    entry: ClubSeriesEntry?,
    all: List<ClubWorkoutItem>,
    isAdmin: Boolean,
    now: Instant,
): List<ClubWorkoutItem> {
    if (seriesId == null) return emptyList()
    // A workout with no position in the series has no neighbours.
    val mine = entry?.position ?: return emptyList()
    val siblings = all
        .filter { entry(it, seriesId) != null }
        .filter { isAdmin || it.id == workout.id || isOpenForMembers(it, seriesId, now) }
        .sortedBy { entry(it, seriesId)?.position ?: 0 }
    // Workouts without a position sort and compare as position 0, so they can only ever appear as
    // the earlier neighbour.
    val before = siblings.lastOrNull { (entry(it, seriesId)?.position ?: 0) < mine }
    val after = siblings.firstOrNull { (entry(it, seriesId)?.position ?: 0) > mine }
    // The current workout is never returned as its own neighbour.
    return listOfNotNull(before, after).filter { it.id != workout.id }
}
