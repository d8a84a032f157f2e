/*
 * Lays out the live session screen in landscape: session totals and a divider run across the top,
 * and below them sits a row with the steering column and, when the lap list has content, a
 * trailing rail. That same lapRowsVisible flag decides whether the banners sit above the row or at
 * the top of the rail. The steering column hands four slots to a custom multi-content layout. It
 * stacks the timeline, a height-limited scrollable panel and the hero pair, and pins the control
 * bar to the bottom. Every part reads the same state, metrics and model, and user input leaves
 * through the callbacks in actions.
 */
package app.zenmerex.android.ui.live

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.HairlineDivider

/** Share of the usable row width given to the trailing lap table rail. */
private const val RAIL_WIDTH_FRACTION: Float = 0.5f

/** Landscape edge inset. */
private val LIVE_EDGE: Dp = AppTheme.Spacing.md

/** Lead trimmed from the top padding so the first text line sits closer to the edge. */
private val LINE_BOX_LEAD: Dp = AppTheme.Spacing.tight + AppTheme.Spacing.hairline

/**
 * isFinished reaches only SessionCurrentPanel, through SteeringColumn.
 */
@Suppress("LongParameterList")
@Composable
fun SessionLandscapeContent(
    state: LiveSessionState,
    metrics: LiveMetrics,
    totals: SessionTotals,
    model: LapListModel,
    actions: LiveActions,
    isFinished: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // This one flag chooses banner placement, whether the rail is composed at all, and whether the
    // row reserves a gap for it.
    val lapRowsVisible = model.hasListContent
    // The divider, panel, control bar and rail each pad by smPlus again, so their content lands a
    // full LIVE_EDGE from the sides. The top padding also drops LINE_BOX_LEAD.
    Column(
        modifier =
            modifier
                .fillMaxSize()
                .padding(horizontal = LIVE_EDGE - AppTheme.Spacing.smPlus)
                .padding(
                    top = LIVE_EDGE - AppTheme.Spacing.xs - LINE_BOX_LEAD,
                    bottom = LIVE_EDGE,
                ),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro),
    ) {
        SessionTotalsView(totals = totals, landscape = true)
        HairlineDivider(AppTheme.Palette.liveHairline, modifier = Modifier.padding(horizontal = AppTheme.Spacing.smPlus))
        // Without a lap table the banners sit above the row; otherwise they go into the trailing rail.
        if (!lapRowsVisible) Banners(state = state, actions = actions, inset = AppTheme.Spacing.md)
        // weight(1f) gives this box the height left under the totals, divider and any banners, and
        // maxWidth is read from it to size the rail.
        BoxWithConstraints(modifier = Modifier.weight(1f).fillMaxWidth()) {
            val pre = AppTheme.Spacing.smPlus
            // The row gap only exists when the trailing rail is shown.
            val lead = if (lapRowsVisible) pre else 0.dp
            // With maxWidth 600.dp and a 12.dp gap, steerWidth is 588.dp and the rail gets 294.dp.
            // The weighted steering column takes the other 600 - 12 - 294 = 294.dp, so the two
            // sides come out equal.
            val steerWidth = maxWidth - lead
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(pre),
            ) {
                SteeringColumn(
                    state = state,
                    metrics = metrics,
                    model = model,
                    actions = actions,
                    isFinished = isFinished,
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                )
                if (lapRowsVisible) {
                    // maxOf keeps the width from going negative when maxWidth is smaller than the
                    // gap. The end padding is taken out of this width.
                    Column(
                        modifier =
                            Modifier
                                .width(maxOf(0.dp, steerWidth * RAIL_WIDTH_FRACTION))
                                .fillMaxHeight()
                                .padding(end = AppTheme.Spacing.smPlus),
                        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.tight),
                    ) {
                        // These banners go straight into the rail column, so they pick up its
                        // tight spacing rather than the outer micro spacing.
                        Banners(state = state, actions = actions, inset = 0.dp)
                        // weight(1f) lets the table fill whatever rail height the banners leave.
                        LapTable(
                            model = model,
                            state = state,
                            metrics = metrics,
                            modifier = Modifier.weight(1f),
                            railAlpha = 0.5f,
                            tableInset = 0.dp,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Steering side of the landscape layout: timeline, the scrollable current panel, the live hero pair with its rail,
 * and the control bar, arranged by [SteeringPane].
 */
@Composable
private fun SteeringColumn(
    state: LiveSessionState,
    metrics: LiveMetrics,
    model: LapListModel,
    actions: LiveActions,
    isFinished: Boolean,
    modifier: Modifier = Modifier,
) {
    // The slots become the contents list of SteeringPane, whose measure policy destructures them
    // in this same order.
    SteeringPane(
        modifier = modifier,
        timeline = { SessionTimelineView(state) },
        panel = {
            Box(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = AppTheme.Spacing.smPlus),
            ) {
                // Because the box scrolls vertically, the panel can be taller than the height
                // SteeringPane allows for it.
                SessionCurrentPanel(
                    model = model,
                    state = state,
                    metrics = metrics,
                    isFinished = isFinished,
                    bottomFlush = true,
                )
            }
        },
        pair = {
            Column(
                verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.tight),
            ) {
                LiveHeroPair(state = state, onToggleMetric = actions.onToggleMetric)
                RailWithLiveMark(
                    state = state,
                    metrics = metrics,
                    modifier = Modifier.padding(horizontal = AppTheme.Spacing.smPlus),
                    onOpenLiveScreen = actions.onOpenLiveScreen,
                )
            }
        },
        controls = {
            LiveControlBar(
                state = state,
                onNext = actions.onNext,
                onOptions = actions.onOptions,
                onStop = actions.onStop,
                onPauseResume = actions.onPauseResume,
                onSkipPhase = actions.onSkipPhase,
                modifier = Modifier.padding(horizontal = AppTheme.Spacing.smPlus),
            )
        },
    )
}

/**
 * Stacks timeline, panel and pair from the top and pins the controls to the bottom. The panel is limited to the
 * height the other three leave over; half of whatever the panel does not use is put above the pair.
 */
@Composable
private fun SteeringPane(
    modifier: Modifier,
    timeline: @Composable () -> Unit,
    panel: @Composable () -> Unit,
    pair: @Composable () -> Unit,
    controls: @Composable () -> Unit,
) {
    val gap = AppTheme.Spacing.tight
    // Remembered without keys, so one policy instance serves every recomposition and keeps the gap
    // it captured at first composition.
    val policy = remember {
        // Only the first measurable of each slot is measured and placed.
        MultiContentMeasurePolicy { (timelineM, panelM, pairM, controlsM), constraints ->
            val width = constraints.maxWidth
            val gapPx = gap.roundToPx()
            // Width is fixed to the parent's maximum, and height is left unbounded because default
            // maxHeight is Infinity. This means the timeline, pair and controls report their
            // natural height.
            val loose = Constraints(minWidth = width, maxWidth = width)
            val top = timelineM.first().measure(loose)
            val middle = pairM.first().measure(loose)
            val bottom = controlsM.first().measure(loose)
            // Three gaps are counted: after the timeline, after the panel, and between pair and
            // controls. Example: maxHeight 800, heights 60, 200 and 80, and an 8px gap give room =
            // 800 - 340 - 24 = 436.
            val room = (constraints.maxHeight - top.height - middle.height - bottom.height - gapPx * 3).coerceAtLeast(0)
            val card = panelM.first().measure(loose.copy(maxHeight = room))
            // With room 436 and a 300px card, slack is 136 and above is 68. The other 68 plus a
            // gap remains between pair and controls.
            val slack = (room - card.height).coerceAtLeast(0)
            val above = slack / 2
            layout(width, constraints.maxHeight) {
                var y = 0
                top.place(0, y)
                y += top.height + gapPx
                card.place(0, y)
                y += card.height + gapPx + above
                middle.place(0, y)
                // Controls are placed from the bottom edge and do not depend on y.
                bottom.place(0, constraints.maxHeight - bottom.height)
            }
        }
    }
    Layout(
        contents = listOf(timeline, panel, pair, controls),
        modifier = modifier,
        measurePolicy = policy,
    )
}

/** Fit failure and live status banners, inset horizontally by [inset]. */
@Composable
private fun Banners(
    state: LiveSessionState,
    actions: LiveActions,
    inset: Dp,
) {
    // Both banners are emitted straight into the caller's layout, so they take that layout's
    // spacing and their horizontal inset comes from the inset argument.
    PM5FitBanner(state.fitFailure, actions.onDismissFitBanner, Modifier.padding(horizontal = inset))
    LiveStatusBanner(state, Modifier.padding(horizontal = inset))
}
