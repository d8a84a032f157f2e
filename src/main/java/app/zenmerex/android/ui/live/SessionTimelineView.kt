package app.zenmerex.android.ui.live

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.zenmerex.android.domain.CompletionDisplay
import app.zenmerex.android.domain.IntervalBar
import app.zenmerex.android.domain.PreparedInterval
import app.zenmerex.android.domain.SegmentRole
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.IntervalBarView

import kotlin.collections.getOrNull
import kotlin.ranges.coerceIn

/**
 * The live-workout timeline.
 *
 * A **single full-width strip**: the shared [IntervalBarView] with the "done" fill at
 * the current position. Above it sits one header row, baseline-aligned: the template
 * title, then the step position (`rep 4 of 9`) with the `done %` for structured plans.
 * Renders an empty spacer when there are no segments.
 */
@Composable
fun SessionTimelineView(state: LiveSessionState, modifier: Modifier = Modifier) {
    val segments = IntervalBar.steps(state.intervals, state.pb5kSeconds)
    if (segments.isEmpty()) {
        // With no segments there is nothing to draw, and the marker fraction is never computed
        // over an empty list.
        Spacer(Modifier.height(0.dp))
        return
    }
    // Computed once and passed to both the header and the bar, so the shown percent and the bar's
    // fill come from the same value.
    val done = IntervalBar.markerFraction(segments, state.currentIndex, state.progressInCurrent)

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = AppTheme.Spacing.smPlus),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        TimelineHeader(state, done)
        // Vertical padding equals the marker overhang plus its ring, which leaves room for a
        // marker extending past the strip's top and bottom.
        IntervalBarView(
            segments = segments,
            modifier = Modifier.padding(
                vertical = AppTheme.Bar.markerOverhang + AppTheme.Bar.markerRing,
            ),
            height = AppTheme.Bar.liveStripHeight,
            marker = done,
            dimAhead = true,
            aheadOpacity = AppTheme.Bar.liveAheadOpacity,
            blankAhead = state.isPlanless,
            drained = state.isPaused,
        )
    }
}

/**
 * The single header row — template title, then step position and done%. Items are
 * text of different sizes but share one baseline via `alignByBaseline`; the template
 * may ellipsize. When there is no step position the row shows only the template.
 */
@Composable
private fun TimelineHeader(state: LiveSessionState, done: Double) {
    // Plan-less sessions show the position without a done %.
    val rep = repPositionText(state)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        val templateTitle = state.activeTemplateTitle
        if (templateTitle != null) {
            // The zero-minimum weight lets a long title shrink and ellipsize, while the unweighted
            // position text keeps its full width.
            AppText(
                text = templateTitle,
                modifier = Modifier
                    .weight(1f, fill = false)
                    .padding(end = AppTheme.Spacing.xs)
                    .alignByBaseline(),
                style = AppTheme.Typography.liveHeading,
                color = AppTheme.Palette.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        } else {
            // No template: the spacer takes the weight so the position still sits at the end.
            Spacer(Modifier.weight(1f))
        }
        if (rep != null) {
            // The percent is only meaningful against a plan, so plan-less sessions show the
            // position alone.
            val text = if (state.isPlanless) rep else "$rep · ${percent(done)}"
            AppText(
                text = text,
                modifier = Modifier.alignByBaseline(),
                style = AppTheme.Typography.metricCaption,
                color = AppTheme.Palette.textSecondary,
                maxLines = 1,
                softWrap = false,
            )
        }
    }
}

/** Done fraction → whole-percent display. */
private fun percent(fraction: Double): String {
    // Out-of-range input is clamped first: -0.2 gives 0, and 0.996 gives 99.6, which truncates to
    // 99.
    val raw = (fraction.coerceIn(0.0, 1.0) * 100).toInt()
    // Below 1.0 the value is capped at 99, so an unfinished session never reads "100%".
    return CompletionDisplay.percent(if (fraction >= 1.0) 100 else minOf(99, raw))
}

/** The live rep label, "rep X of Y" over the plan's main reps; plan-less sessions use
 *  the plan-less rep position. Falls back to the phase word, and is null when there
 *  is none. */
private fun repPositionText(state: LiveSessionState): String? {
    val list = state.intervals
    val i = state.currentIndex
    if (state.isPlanless)
        // Plan-less sessions count every rep, while structured plans count only main reps, so
        // warm-up and cool-down steps fall through to the phase word.
        return LapListModel.repPosition(list, i)?.let { "rep ${it.rep} of ${it.of}" }
            ?: phaseWord(list, i)
    return LapListModel.mainRepPosition(list, i)?.let { "rep ${it.rep} of ${it.of}" }
        ?: phaseWord(list, i)
}

/**
 * getOrNull makes an out-of-range index give no label instead of throwing.
 */
private fun phaseWord(intervals: List<PreparedInterval>, index: Int): String? =
    when (intervals.getOrNull(index)?.role) {
        SegmentRole.Warmup -> "warm-up"
        SegmentRole.Cooldown -> "cool-down"
        else -> null
    }
