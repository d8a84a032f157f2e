package app.zenmerex.android.ui.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import app.zenmerex.android.domain.IntervalBands
import app.zenmerex.android.domain.SegmentFacts
import app.zenmerex.android.domain.SessionSegments
import app.zenmerex.android.domain.SessionSplits
import app.zenmerex.android.sync.WorkoutAttempt
import app.zenmerex.android.ui.library.CompareAttemptsSheet
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.SectionBand
import app.zenmerex.android.ui.shared.appGround
import java.util.UUID

/**
 * A past session: summary, segment ledger, the session's chart, its splits and the workouts
 * done in it.
 */
@Composable
fun SessionDetailView(
    detail: SessionDetail,
    modifier: Modifier = Modifier,
    onOpenShape: (String) -> Unit = {},
    /** Opens a workout from the workouts section. */
    onOpenWorkout: (UUID) -> Unit = {},
    /** Shown under the splits. */
    newBests: @Composable () -> Unit = {},
    /** Opens the chart already zoomed into the work band at this index. */
    previewZoom: Int? = null,
    /** Opens another session from the workouts section. */
    onOpenSession: ((String) -> Unit)? = null,
) {
    val session = detail.session
    // Derived from the session and recomputed only when their inputs change. The facts of the
    // same segments are handed to both the ledger and the splits band.
    val splits = remember(session) { SessionSplits.extract(session.recording) }
    val segs = remember(session, detail.runs) { SessionSegments.build(session, detail.runs) }
    val segmentFacts = remember(segs) { segs.map { SegmentFacts.of(it) } }
    // The work bands feed both the chart and the splits selection.
    val pb5kSeconds = detail.pb5kSeconds
    val workBands: List<IntervalBands.Band> = remember(segs, pb5kSeconds) {
        IntervalBands.work(segs, session.startedAt, pb5kSeconds)
    }
    // One preparation of the trace for this session, computed once so every draw reads the same
    // precomputed points.
    val trace = remember(session, workBands) {
        // Keyed on the work bands as well, so a change of `pb5kSeconds` also rebuilds the trace.
        SessionTraceData.of(recording = session.recording, exclusions = workBands)
    }

    // Chart state is keyed on the session id, so another session starts fresh. With
    // `previewZoom` it starts zoomed into that work band.
    val id = session.id
    // Keyed on the id alone, so `previewZoom` and `workBands` are read only when this session is
    // first shown; later changes to either leave the window as it is. An index outside `workBands`
    // gives no band, and the chart opens unzoomed.
    val window = remember(id) {
        ChartWindow(previewZoom?.let { workBands.getOrNull(it) }?.let { it.start..it.end })
    }
    val scrub = remember(id) {
        // Starts the scrub at the midpoint of the zoomed band; a band from 120 to 180 puts it at
        // 150.
        ChartScrub(previewZoom?.let { workBands.getOrNull(it) }?.let { (it.start + it.end) / 2 })
    }
    // The selected (segment, split) pair.
    val selectedSplit = remember(id) {
        // A band without its own indices falls back to segment 0, with the zoom index as the
        // split.
        mutableStateOf<Pair<Int, Int>?>(
            previewZoom?.let { zoom ->
                workBands.getOrNull(zoom)?.let { band ->
                    (band.segmentIndex ?: 0) to (band.splitIndex ?: zoom)
                }
            },
        )
    }
    // Whether the splits band also shows rests.
    val showsRests = remember { mutableStateOf(false) }

    // The headline average per chart kind that has a non-empty series.
    val averages = remember(session, trace, splits) {
        ChartKind.entries
            .filter { trace.series[it]?.isEmpty() == false }
            .associateWith { headlineAverage(it, session, splits, trace.series[it]) }
    }

    val scroll = rememberScrollState()
    // One bring-into-view anchor per segment.
    val anchors = remember(segs.size) { List(segs.size) { BringIntoViewRequester() } }
    val scope = rememberCoroutineScope()
    // This session's own attempt, if it has one.
    val reading = readingAttempt(detail.attempts, session.id)

    // The attempt being compared; the sheet is shown while it is set.
    val comparing = remember(id) { mutableStateOf<WorkoutAttempt?>(null) }
    // With this session's own attempt present, the sheet compares from it and names the opened
    // attempt's session as the one being replaced. Without one, it compares from the opened
    // attempt and replaces nothing.
    comparing.value?.let { opened ->
        CompareAttemptsSheet(
            attempt = reading ?: opened,
            attempts = detail.attempts,
            onDismiss = { comparing.value = null },
            replacingSessionId = opened.sessionId.takeUnless { reading == null },
        )
    }

    Column(
        modifier.fillMaxSize().appGround().verticalScroll(scroll),
        verticalArrangement = Arrangement.Top,
    ) {
        SummaryHeader(detail, splits)

        SegmentLedger(
            segs,
            segmentFacts,
            detail.attempts,
            reading,
            onSegmentTap = { index ->
                onSegmentTapped(segs, session, window, scrub, scope, selectedSplit, anchors, index)
            },
        )

        PieceDoorway(detail.pieces, segmentFacts, session, onOpenShape)

        SessionShapeView(
            trace,
            workBands,
            splits,
            averages,
            scrub,
            window,
            onSelectionCleared = {
                if (selectedSplit.value != null) selectedSplit.value = null
            },
        )

        SectionBand("Splits") {
            RestsSwitch(
                on = showsRests.value,
                onToggle = { showsRests.value = !showsRests.value },
            )
        }
        SplitsBand(
            segs,
            segmentFacts,
            pb5kSeconds,
            showsRests.value,
            selectedSplit.value,
            anchors,
            onSplit = { index, split ->
                onSplitSelected(workBands, window, scrub, selectedSplit, index, split)
            },
        )

        newBests()

        // Workouts done in this session; hidden when there are none.
        if (detail.workouts.isNotEmpty()) {
            SessionWorkoutSection(
                workouts = detail.workouts,
                attempts = detail.attempts,
                sessionId = session.id,
                pb5kSeconds = pb5kSeconds,
                onSelect = onOpenWorkout,
                onCompare = if (detail.attempts.size > 1) { { attempt -> comparing.value = attempt } } else null,
                onOpenSession = onOpenSession?.let { open -> { attempt -> open(attempt.sessionId) } },
                anchorDate = session.startedAt,
                timeZoneIdentifier = session.timeZoneIdentifier,
            )
        }
        Spacer(Modifier.height(AppTheme.Spacing.lg))
    }
}
