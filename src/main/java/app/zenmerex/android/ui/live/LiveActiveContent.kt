/*
 * Stacks the live session's active-phase views top to bottom in a full-size column, spaced by the
 * theme's small gap. Every child reads the same state, and user events leave only through the
 * handlers carried in actions, so this function keeps no state of its own. The lap list is the
 * only child given a weight, so it takes whatever height the other rows leave.
 */
package app.zenmerex.android.ui.live

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import app.zenmerex.android.ui.shared.AppTheme

// The active-phase panel of the Live Session screen: timeline row, totals row, hero pair,
// rail, banner, lap list and control bar stacked in a column.

@Composable
fun LiveActiveContent(
    state: LiveSessionState,
    metrics: LiveMetrics,
    totals: SessionTotals,
    model: LapListModel,
    actions: LiveActions,
    isFinished: Boolean = false,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        SessionTimelineView(state)
        SessionTotalsView(totals = totals)
        LiveHeroPair(state = state, onToggleMetric = actions.onToggleMetric)
        // The rail, banner and control bar share the smPlus horizontal inset, while the rows above
        // and the lap list get none.
        RailWithLiveMark(
            state = state,
            metrics = metrics,
            modifier = Modifier.padding(horizontal = AppTheme.Spacing.smPlus),
            onOpenLiveScreen = actions.onOpenLiveScreen,
        )
        PM5FitBanner(
            reason = state.fitFailure,
            onDismiss = actions.onDismissFitBanner,
            modifier = Modifier.padding(horizontal = AppTheme.Spacing.smPlus),
        )
        // isFinished reaches only the lap list and defaults to false when callers omit it.
        LapListView(
            model = model,
            state = state,
            metrics = metrics,
            isFinished = isFinished,
            // Takes the remaining height of the column.
            modifier = Modifier.weight(1f).fillMaxWidth(),
        )
        // Placed after the weighted lap list, the control bar stays pinned to the column's bottom
        // edge.
        LiveControlBar(
            state = state,
            onNext = actions.onNext,
            onOptions = actions.onOptions,
            onStop = actions.onStop,
            onPauseResume = actions.onPauseResume,
            onSkipPhase = actions.onSkipPhase,
            modifier = Modifier.padding(horizontal = AppTheme.Spacing.smPlus),
        )
    }
}
