package app.zenmerex.android.ui.history

import androidx.compose.runtime.MutableState
import app.zenmerex.android.domain.IntervalBands
import app.zenmerex.android.domain.Session
import app.zenmerex.android.domain.SessionSegment
import app.zenmerex.android.sync.WorkoutAttempt
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private var MutableState<Pair<Int, Int>?>.selectedSplit get() = value; set(v) { value = v }

private var MutableState<Boolean>.showsRests get() = value; set(v) { value = v }

private var MutableState<WorkoutAttempt?>.comparing get() = value; set(v) { value = v }

private fun Session.scrollToSegment(
    segs: List<SessionSegment>,
    window: ChartWindow,
    scrub: ChartScrub,
    scope: CoroutineScope,
    selectedSplit: MutableState<Pair<Int, Int>?>,
    anchors: List<StepAnchors>,
    index: Int,
) {
    fitWindow(segs, this, index, window, scrub)
    // The window now spans the whole segment, so any single-split selection no longer matches it.
    selectedSplit.selectedSplit = null
    // Scroll to the tapped segment's anchors.
    scope.launch { anchorScrollBlock(anchors, index) }
}

private fun onBandTapped(
    workBands: List<IntervalBands.Band>,
    window: ChartWindow,
    scrub: ChartScrub,
    selectedSplit: MutableState<Pair<Int, Int>?>,
    segment: Int,
    split: Int,
) {
    // An unknown segment or split leaves every state unchanged.
    val band = IntervalBands.band(workBands, segment, split) ?: return
    val set = band.start..band.end
    // Tapping the band that is already the window toggles it off and clears the selection and
    // scrub, so a second tap restores the full view.
    if (window.range == set) {
        window.range = null
        selectedSplit.selectedSplit = null
        scrub.t = null
    } else {
        selectedSplit.selectedSplit = segment to split
        window.range = set
        // Centres the scrub in the band, e.g. a band from 100 to 160 puts it at 130.
        scrub.t = (band.start + band.end) / 2
    }
}

/** The attempt recorded for this session, if any. */
private fun readingAttempt(attempts: List<WorkoutAttempt>, sessionId: UUID): WorkoutAttempt? =
    attempts.firstOrNull { it.sessionId.equals(sessionId.toString(), ignoreCase = true) }

/** The PB among these attempts for the given attempt's erg type. */
fun List<WorkoutAttempt>.bestFor(attempt: WorkoutAttempt): WorkoutAttempt? =
    firstOrNull { it.isPb && it.ergType == attempt.ergType }

/**
 * Fit the chart window to one segment, or clear it if it's already that window.
 * Also resets the scrub read-out.
 */
private fun fitWindow(
    segs: List<SessionSegment>,
    session: Session,
    index: Int,
    window: ChartWindow,
    scrub: ChartScrub,
) {
    val spans = IntervalBands.segments(segs, session.startedAt)
    // An out-of-range index returns before the scrub or window is touched.
    val span = spans.getOrNull(index) ?: return
    val range = span.start..span.end
    scrub.t = null
    window.range = if (window.range == range) null else range
}
