/*
 * Draws a per-rep bar for one saved workout attempt, with a caption beneath it. repsOf turns the
 * attempt's per-rep watts, and any per-rep time and distance, into Rep values, and bands each rep
 * by comparing its 500 m pace with the 5 k pace. RepBar sizes one segment per rep with IntervalBar
 * and toggles a picked index on tap. Note reads that same index to show the hint or the picked
 * rep's figures.
 */
package app.zenmerex.android.ui.library

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.zenmerex.android.domain.ExportCard
import app.zenmerex.android.domain.IntensityBand
import app.zenmerex.android.domain.IntervalBar
import app.zenmerex.android.domain.LiveFormat
import app.zenmerex.android.domain.PaceMath
import app.zenmerex.android.domain.PowerDisplay
import app.zenmerex.android.domain.PowerMath
import app.zenmerex.android.sync.WorkoutAttempt
import app.zenmerex.android.ui.shared.AppPress
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.BandSlabValue
import app.zenmerex.android.ui.shared.IntervalBarView
import app.zenmerex.android.ui.shared.appPress

/**
 * Interval rows for one saved attempt. Each rep is a segment weighted by its measured seconds (1 s
 * when unmeasured) and coloured by its intensity band against the 5 k pace ([IntensityBand.band]).
 * Tapping a rep dims the others, outlines it and shows its numbers in the note below; tapping it
 * again clears the pick.
 */
@Composable
fun RepBar(attempt: WorkoutAttempt, pb5kSeconds: Int?, modifier: Modifier = Modifier) {
    // Keyed on both inputs, so a new 5 k time rebands every rep without waiting for a new attempt.
    val reps = remember(attempt, pb5kSeconds) { repsOf(attempt, pb5kSeconds) }
    // A single rep (or none) draws nothing.
    if (reps.size <= 1) return

    // Keyed on sessionId, so opening a different attempt clears the pick rather than carrying an
    // index into another rep list.
    var picked by remember(attempt.sessionId) { mutableStateOf<Int?>(null) }
    // Unmeasured reps weigh 1.0, so seconds [60, null, 120] give weights [60, 1, 120] and the
    // unmeasured rep gets only a sliver of the width.
    val shares = remember(reps) { IntervalBar.shares(reps.map { it.seconds ?: 1.0 }) }
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
    ) {
        BoxWithConstraints(Modifier.fillMaxWidth().height(AppTheme.Chart.attemptRepBarHeight)) {
            val gap = AppTheme.Bar.liveGap
            // The measured width, the gap and the minimum segment width all go in as plain dp
            // numbers, and the results are read back as dp.
            val widths = IntervalBar.widths(shares, maxWidth.value.toDouble(), gap.value.toDouble(), AppTheme.Bar.minimumSegment.value.toDouble())
            Row(
                horizontalArrangement = Arrangement.spacedBy(gap),
                verticalAlignment = Alignment.Top,
            ) {
                reps.forEach { rep ->
                    val width = (widths.getOrNull(rep.index) ?: 0.0).toFloat()
                    // This is captured per composition, so the click handler toggles against the
                    // pick that was on screen: tapping the picked rep clears it and tapping any
                    // other rep selects that one.
                    val isPicked = picked == rep.index
                    IntervalBarView(
                        segments = listOf(IntervalBar.Segment(rep.band, rep.seconds ?: 1.0)),
                        modifier = Modifier
                            .width(width.dp)
                            .appPress(
                                press = AppPress.Tile,
                                onClick = { picked = if (isPicked) null else rep.index },
                            )
                            .semantics {
                                // Reps are 1-based for readers while index stays 0-based.
                                contentDescription =
                                    "Rep ${rep.index + 1}, ${PowerDisplay.string(rep.watts)}"
                            }
                            .alpha(
                                if (picked == null || isPicked) 1f
                                else AppTheme.Chart.repBarDim,
                            )
                            .then(
                                if (isPicked) {
                                    // Only the picked rep is outlined, and the unpicked reps are
                                    // dimmed only while something is picked.
                                    Modifier.border(
                                        AppTheme.Chart.zoomWindowBorder,
                                        AppTheme.Palette.ink,
                                        AppTheme.Shape.continuous(AppTheme.Radius.micro),
                                    )
                                } else {
                                    // An empty Modifier leaves the chain unchanged for unpicked
                                    // reps.
                                    Modifier
                                },
                            ),
                        height = AppTheme.Chart.attemptRepBarHeight,
                        gap = gap,
                    )
                }
            }
        }
        // Note gets the same picked index, so the caption and the highlight always change
        // together.
        Note(reps, picked)
    }
}

private fun repsOf(attempt: WorkoutAttempt, pb5kSeconds: Int?): List<Rep> {
    // Without repWatts there are no reps, and RepBar draws nothing.
    val watts = attempt.repWatts ?: return emptyList()
    return watts.mapIndexed { i, w ->
        val amount = attempt.repAmounts?.getOrNull(i)
        // repAmounts may be missing or shorter than repWatts. Such reps get null seconds and
        // metres and are then drawn at weight 1 with no time or pace.
        Rep(
            index = i,
            watts = w,
            seconds = amount?.s,
            metres = amount?.m,
            band = band(w, pb5kSeconds),
        )
    }
}

/**
 * Intensity band for one rep: its 500 m pace at [watts] against the 5 k pace per 500 m
 * (`pb5kSeconds / 10`). Without a 5 k time or without power the rep is Unplaceable.
 */
private fun band(watts: Int, pb5kSeconds: Int?): IntensityBand {
    // A missing or non-positive 5 k time, or zero power, cannot be compared, so the rep is
    // Unplaceable.
    if (pb5kSeconds == null || pb5kSeconds <= 0 || watts <= 0) return IntensityBand.Unplaceable
    // A 5 k of 1200 s gives 120.0 s per 500 m, so a rep paced at 115.0 s passes -5.0, the negative
    // meaning faster than 5 k pace.
    return IntensityBand.band(PowerMath.pace500FromWatts(watts) - pb5kSeconds / 10.0)
}

// Caption under the bar: a hint until a rep is picked, then that rep's number, time, watts and pace.
@Composable
private fun Note(reps: List<Rep>, picked: Int?) {
    // A picked index outside the list shows the hint instead of figures.
    val rep = picked?.let { reps.getOrNull(it) }
    if (rep == null) {
        AppText(
            text = "${reps.size} intervals · tap one for its numbers",
            style = AppTheme.Typography.caption,
            color = AppTheme.Palette.inkFaint,
        )
        return
    }
    // Tabular figures keep digits the same width, so values do not shift as different reps are
    // picked.
    val figures = AppTheme.Typography.footnote.copy(fontFeatureSettings = "tnum")
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppText("${rep.index + 1}", style = AppTheme.Typography.footnote.copy(fontWeight = FontWeight.Bold), maxLines = 1)
        // A zero time is hidden rather than shown as a duration.
        rep.seconds?.takeIf { it > 0 }?.let {
            AppText(LiveFormat.hms(it), style = figures, color = AppTheme.Palette.textSecondary, maxLines = 1)
        }
        BandSlabValue(rep.watts.toString(), rep.band, figures)
        // Pace only when both time and distance were measured for this rep.
        val pace = if (rep.seconds != null && rep.metres != null) {
            // Both values are non-null here, and the null check above smart-casts them.
            ExportCard.measuredPace(rep.seconds, rep.metres)
        } else null
        if (pace != null) {
            AppText(
                PaceMath.formatTenths(pace), style = figures,
                color = AppTheme.Palette.bandBlue, maxLines = 1,
            )
        }
        // Takes up the leftover row width so the figures stay packed to the start.
        Spacer(Modifier.weight(1f))
    }
}

/**
 * One rep as drawn: seconds and metres stay null when unmeasured, and band is fixed when the reps
 * are built.
 */
private data class Rep(
    val index: Int,
    val watts: Int,
    val seconds: Double?,
    val metres: Double?,
    val band: IntensityBand,
)
