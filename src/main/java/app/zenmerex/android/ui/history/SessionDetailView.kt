/*
 * Renders the detail screen for one past session: header with figures, a tappable segment ledger,
 * repeated-shape notices, the chart, the splits table, a new-bests slot and the session's
 * workouts, all in one vertical scroll. `SessionDetailView` derives splits, segments, segment
 * facts, work bands and the chart trace once per input change and passes the same lists to every
 * section, so their indices match. The chart window, scrub position and selected (segment, split)
 * pair are hoisted state shared by the ledger, chart and splits band. Tapping a ledger row fits
 * the chart to that segment and scrolls to its splits, tapping a split zooms to its band, and
 * scrubbing the chart clears the split selection.
 */
package app.zenmerex.android.ui.history

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zenmerex.android.domain.AttemptDelta
import app.zenmerex.android.domain.CompletionDisplay
import app.zenmerex.android.domain.DistanceDisplay
import app.zenmerex.android.domain.IntervalBands
import app.zenmerex.android.domain.LiveFormat
import app.zenmerex.android.domain.PaceMath
import app.zenmerex.android.domain.PowerDisplay
import app.zenmerex.android.domain.SegmentFacts
import app.zenmerex.android.domain.SegmentRole
import app.zenmerex.android.domain.Session
import app.zenmerex.android.domain.SessionSegment
import app.zenmerex.android.domain.SessionSegments
import app.zenmerex.android.domain.SessionSplits
import app.zenmerex.android.domain.SessionSummary
import app.zenmerex.android.domain.SessionSummaryMetrics
import app.zenmerex.android.domain.SessionTime
import app.zenmerex.android.domain.SessionTitle
import app.zenmerex.android.domain.Split
import app.zenmerex.android.domain.displayTitle
import app.zenmerex.android.sync.WorkoutAttempt
import app.zenmerex.android.ui.library.CompareAttemptsSheet
import app.zenmerex.android.ui.shared.AdaptiveStack
import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.AppPress
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.HairlineDivider
import app.zenmerex.android.ui.shared.ListNoticeRow
import app.zenmerex.android.ui.shared.PBBadge
import app.zenmerex.android.ui.shared.SectionBand
import app.zenmerex.android.ui.shared.appGround
import app.zenmerex.android.ui.shared.appListBand
import app.zenmerex.android.ui.shared.appPress
import app.zenmerex.android.ui.shared.fixedLineBox
import app.zenmerex.android.ui.shared.fixedSp
import app.zenmerex.android.ui.shared.trimLineLeading
import com.composables.icons.lucide.BadgeCheck
import com.composables.icons.lucide.Info
import com.composables.icons.lucide.Lucide
import java.util.UUID
import kotlin.Pair
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    // The `remember` keys below form a chain: splits and segments follow the session (and runs),
    // facts follow segments, work bands follow segments and the 5k PB, and the trace follows the
    // session and bands, so a change upstream recomputes everything below it.
    val session = detail.session
    // Derived from the session and recomputed only when their inputs change. The facts of the
    // same segments are handed to both the ledger and the splits band.
    val splits = remember(session) { SessionSplits.extract(session.recording) }
    // Segments come from the session plus its runs; `segmentFacts` is a parallel list, so
    // `segs[i]` and `segmentFacts[i]` always describe the same segment, and later code indexes
    // both by the same `i`.
    val segs = remember(session, detail.runs) { SessionSegments.build(session, detail.runs) }
    val segmentFacts = remember(segs) { segs.map { SegmentFacts.of(it) } }
    // The work bands feed both the chart and the splits selection.
    val pb5kSeconds = detail.pb5kSeconds
    // The PB is a key because the work bands depend on it; a changed 5k PB rebuilds the bands and,
    // through the trace key, the trace as well.
    val workBands: List<IntervalBands.Band> = remember(segs, pb5kSeconds) {
        IntervalBands.work(segs, session.startedAt, pb5kSeconds)
    }
    // One preparation of the trace for this session, computed once so every draw reads the same
    // precomputed points.
    val trace = remember(session, workBands) {
        // Changing the bands alone also rebuilds the trace, since the bands are part of what it is
        // built from.
        SessionTraceData.of(recording = session.recording, bands = workBands)
    }

    // Chart state is keyed on the session id, so another session starts fresh. With
    // `previewZoom` it starts zoomed into that work band.
    val id = session.id
    // `previewZoom` is read only when the session id changes; an index with no band gives a null
    // range, i.e. an unzoomed chart. Example: previewZoom = 1 with band 1 spanning 120..240 opens
    // the window on 120..240.
    val window = remember(id) {
        ChartWindow(previewZoom?.let { workBands.getOrNull(it) }?.let { it.start..it.end })
    }
    val scrub = remember(id) {
        // The scrub starts at the midpoint of the same band (120..240 gives 180), or null when
        // there is no preview band.
        ChartScrub(previewZoom?.let { workBands.getOrNull(it) }?.let { (it.start + it.end) / 2 })
    }
    // The selected (segment, split) pair.
    val selectedSplit = remember(id) {
        // Missing band indices fall back: no segment index gives segment 0, no split index reuses
        // the zoom index, so a band with neither at previewZoom = 2 selects (0, 2).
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
        // `isEmpty == false` drops kinds whose series is missing (null) as well as empty ones, so
        // only charted kinds get an average.
        ChartKind.entries
            .filter { trace.series[it]?.isEmpty == false }
            .associateWith { headlineAverage(it, session, splits, trace.series[it]) }
    }

    // Drives the whole screen's vertical scroll; bring-into-view requests from the anchors scroll
    // this column.
    val scroll = rememberScrollState()
    // One bring-into-view anchor per segment.
    val anchors = remember(segs.size) { List(segs.size) { BringIntoViewRequester() } }
    // Scope for the scroll animation launched from a ledger tap, tied to this composition.
    val scope = rememberCoroutineScope()
    // This session's own attempt, if it has one.
    val reading = readingAttempt(detail.attempts, session.id)

    // The attempt being compared; the sheet is shown while it is set.
    val comparing = remember(id) { mutableStateOf<WorkoutAttempt?>(null) }
    // When this session has its own attempt, the sheet centres on it and the tapped attempt
    // becomes the initial comparison target; otherwise the tapped attempt is shown and there is no
    // initial target.
    comparing.value?.let { opened ->
        CompareAttemptsSheet(
            attempt = reading ?: opened,
            attempts = detail.attempts,
            onDismiss = { comparing.value = null },
            initialTarget = opened.sessionId.takeUnless { reading == null },
        )
    }

    // Sections appear in this fixed order; the chart and splits band share `window`, `scrub` and
    // `selectedSplit`, so a change made in one is seen in the other.
    Column(
        modifier.fillMaxSize().appGround().verticalScroll(scroll),
        verticalArrangement = Arrangement.Top,
    ) {
        // Header and figures use the same `splits` as the chart averages.
        SummaryHeader(detail, splits)

        // A row tap fits the chart to that segment, clears the split selection and scrolls to the
        // segment's splits.
        SegmentLedger(
            segs,
            segmentFacts,
            detail.attempts,
            reading,
            onTap = { index ->
                session.scrollToSegment(segs, window, scrub, scope, selectedSplit, anchors, index)
            },
        )

        // Draws nothing unless the main splits share a single duration; see below.
        PieceDoorway(detail.pieces, segmentFacts, session, onOpenShape)

        // Scrubbing only writes the selection when one is set, clearing the highlight once the
        // user moves away from a chosen split.
        SessionShapeView(
            trace,
            workBands,
            splits,
            averages,
            scrub,
            window,
            onScrub = {
                if (selectedSplit.value != null) selectedSplit.value = null
            },
        )

        // The switch flips the shared rests flag, which the splits band reads on the next
        // recomposition.
        SectionBand("Splits") {
            RestsSwitch(
                on = showsRests.value,
                onToggle = { showsRests.value = !showsRests.value },
            )
        }
        // Split taps go through `onBandTapped`, which toggles the chart zoom for the matching work
        // band.
        SplitsBand(
            segs,
            segmentFacts,
            pb5kSeconds,
            showsRests.value,
            selectedSplit.value,
            anchors,
            onSelect = { index, split ->
                onBandTapped(workBands, window, scrub, selectedSplit, index, split)
            },
        )

        // Caller-supplied content placed directly under the splits.
        newBests()

        // Workouts done in this session; hidden when there are none.
        if (detail.workouts.isNotEmpty()) {
            // Comparing needs at least two attempts, so `onCompare` is null with one; opening
            // another session maps the attempt to its session id.
            SessionWorkoutSection(
                workouts = detail.workouts,
                attempts = detail.attempts,
                sessionId = session.id,
                pb5kSeconds = pb5kSeconds,
                onOpenWorkout = onOpenWorkout,
                onCompare = if (detail.attempts.size > 1) { { attempt -> comparing.value = attempt } } else null,
                onOpenSession = onOpenSession?.let { open -> { attempt -> open(attempt.sessionId) } },
                sessionStartedAt = session.startedAt,
                sessionZone = session.timeZoneIdentifier,
            )
        }
        // Bottom breathing room below the last section.
        Spacer(Modifier.height(AppTheme.Spacing.lg))
    }
}

/**
 * Gives the state's value a readable name, so helpers can write `selectedSplit.selectedSplit = …`.
 */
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
    // Toggles the chart window first: tapping the segment whose span is already shown clears the
    // zoom instead.
    fitWindow(segs, this, index, window, scrub)
    // The split highlight is dropped on every ledger tap, whether the window was set or cleared.
    selectedSplit.selectedSplit = null
    // Scroll to the tapped segment's anchors.
    scope.launch { anchorScrollBlock(anchors, index) }
}

/**
 * Toggle: selecting a split already shown clears window, selection and scrub together; any other
 * split sets all three at once.
 */
private fun onBandTapped(
    workBands: List<IntervalBands.Band>,
    window: ChartWindow,
    scrub: ChartScrub,
    selectedSplit: MutableState<Pair<Int, Int>?>,
    segment: Int,
    split: Int,
) {
    // A (segment, split) pair with no work band (for example a rest) is ignored and leaves the
    // current state untouched.
    val band = IntervalBands.band(workBands, segment, split) ?: return
    val set = band.start..band.end
    // Equality is on the range alone. Example: window 120..240 and a tap on the band spanning
    // 120..240 unzooms; a tap on 240..360 zooms there with the scrub at 300.
    if (window.range == set) {
        window.range = null
        selectedSplit.selectedSplit = null
        scrub.t = null
    } else {
        // The selection is written before the window and scrub so all three describe the same
        // band.
        selectedSplit.selectedSplit = segment to split
        window.range = set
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
    // Spans are built per segment, so `index` is the ledger row index; an index without a span
    // returns early and leaves the scrub as it was.
    val spans = IntervalBands.segments(segs, session.startedAt)
    val span = spans.getOrNull(index) ?: return
    val range = span.start..span.end
    // The scrub read-out is cleared in both cases, zooming in or unzooming.
    scrub.t = null
    // Same range already shown means the second tap on a row restores the full view.
    window.range = if (window.range == range) null else range
}

// The Figures section: the hero stats row and the averages row shown for a session.
@Composable
private fun Figures(session: Session, splits: List<Split>) {
    // Cells are found by their exact label text, so a label that doesn't match simply drops that
    // figure.
    val cells = SessionSummaryMetrics.detail(session, splits)
    fun cell(label: String): SessionSummaryMetrics.Cell? = cells.firstOrNull { it.label == label }

    // Time and distance always appear as the two large figures.
    val heroes = listOf("time" to SessionSummary.duration(session), "distance" to SessionSummary.distance(session))
    val heart = AppTheme.Palette.heart
    // `listOfNotNull` skips averages the metrics don't provide; only the heart rate carries its
    // own colour, the others fall back to ink.
    val averages = listOfNotNull(
        cell("AVG /500M")?.let { Triple("avg /500 m", it.value, null) },
        cell("AVG W")?.let { Triple("avg power", "${it.value} W", null) },
        cell("AVG HR")?.let { Triple("avg ♥", it.value, heart) },
    )

    // Needed to turn the −1 dp tracking into sp for the hero style.
    val density = LocalDensity.current
    // `tnum` selects tabular digits so figures keep a steady width as they change.
    val hero = TextStyle(
        fontSize = AppTheme.Control.sessionHeroValue.fixedSp(),
        fontWeight = FontWeight.SemiBold,
        letterSpacing = with(density) { (-1).dp.toSp() },
        fontFeatureSettings = "tnum",
        lineHeight = AppTheme.Control.sessionHeroValue.fixedLineBox(),
    )
    val stat = TextStyle(
        fontSize = AppTheme.Control.sessionStatValue.fixedSp(),
        fontWeight = FontWeight.SemiBold,
        fontFeatureSettings = "tnum",
        lineHeight = AppTheme.Control.sessionStatValue.fixedLineBox(),
    )

    // Hero row above, averages row below.
    Column(
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.md),
        horizontalAlignment = Alignment.Start,
    ) {
        // Each figure column aligns on its first baseline, so values of differing heights still
        // line up.
        Row(
            horizontalArrangement = Arrangement.spacedBy(AppTheme.Control.sessionHeroGap),
            verticalAlignment = Alignment.Top,
        ) {
            // One column per figure: the value on a single line, then its label.
            heroes.forEach { (label, value) ->
                Column(
                    modifier = Modifier.alignByBaseline(),
                    verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.microPlus),
                    horizontalAlignment = Alignment.Start,
                ) {
                    AppText(
                        value,
                        style = hero,
                        maxLines = 1,
                        softWrap = false,
                        minScale = 0.5f,
                    )
                    SectionLabel(label)
                }
            }
        }
        // The averages row is omitted entirely when no average cell exists.
        if (averages.isNotEmpty()) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.lg),
                verticalAlignment = Alignment.Top,
            ) {
                // A null colour means the default ink.
                averages.forEach { (label, value, color) ->
                    Column(
                        modifier = Modifier.alignByBaseline(),
                        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        AppText(
                            value,
                            color = color ?: AppTheme.Palette.ink,
                            style = stat,
                            maxLines = 1,
                            softWrap = false,
                            minScale = 0.5f,
                        )
                        SectionLabel(label)
                    }
                }
            }
        }
    }
}

// One ledger line for a session segment: its title, its figures, and its timing.
@Composable
private fun LedgerRow(
    seg: SessionSegment,
    f: SegmentFacts,
    standing: AnnotatedString?,
    modifier: Modifier,
) {
    // Theme values are read once and reused across the figures and the right-hand column.
    val caption = AppTheme.Typography.caption
    val dim = AppTheme.Palette.inkFaint
    val heart = AppTheme.Palette.heart

    // Distance · completion · pace · watts · heart · spm, dot-separated.
    // Completion shows only for unfinished workouts; watts and spm only outside workouts.
    val figures = buildAnnotatedString {
        // Each figure is added only when present; an empty list leaves `figures` empty and its
        // line is not drawn.
        val parts = buildList {
            // A distance of zero is left out rather than shown.
            if (f.metres > 0) add(AnnotatedString(DistanceDisplay.string(f.metres)))
            // A workout counts as finished at 99.5% or more: 0.996 shows nothing, while 0.98 adds
            // a "done" figure.
            seg.completion?.let { c ->
                if (seg.isWorkout && c < 0.995) add(AnnotatedString("${CompletionDisplay.string(c)} done"))
            }
            f.pace?.let { add(AnnotatedString(PaceMath.formatTenths(it))) }
            // Watts and spm appear only for non-workout segments; for workouts the power shows on
            // the right instead.
            if (!seg.isWorkout) f.watts?.let { add(AnnotatedString(PowerDisplay.string(it))) }
            // Heart rate is the only part styled on its own, in the heart colour.
            f.hr?.let {
                add(buildAnnotatedString {
                    withStyle(SpanStyle(color = heart)) { append("$it ♥") }
                })
            }
            if (!seg.isWorkout) f.spm?.let { add(AnnotatedString("$it spm")) }
        }
        // Parts are joined with " · ", with no separator before the first.
        parts.forEachIndexed { i, p -> if (i > 0) append(" · "); append(p) }
    }

    // The left column takes the remaining width and the right column sizes to its content.
    Row(
        modifier
            .fillMaxWidth()
            .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.sm),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // Left: name, then the figures on a single line that shrinks to fit.
        Column(
            Modifier.weight(1f).alignByBaseline(),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro),
        ) {
            // The title is held to one line.
            AppText(
                seg.displayTitle,
                style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
                maxLines = 1,
                softWrap = false,
            )
            // The figures line is skipped when no parts were added.
            if (figures.isNotEmpty()) {
                // Autosizing shrinks the figures to fit on one line, no smaller than 80% of the
                // caption size (a 12 sp caption goes down to 9.6 sp).
                BasicText(
                    figures,
                    modifier = Modifier.trimLineLeading(caption),
                    style = caption.copy(color = dim),
                    softWrap = false,
                    maxLines = 1,
                    autoSize = TextAutoSize.StepBased(
                        minFontSize = caption.fontSize * 0.8f,
                        maxFontSize = caption.fontSize,
                    ),
                )
            }
        }
        // Right: time, then power (or "free"), the standing beneath.
        Column(
            Modifier.alignByBaseline(),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro),
            horizontalAlignment = Alignment.End,
        ) {
            // Time and power share a baseline-aligned row.
            Row(
                horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
                verticalAlignment = Alignment.Top,
            ) {
                // Elapsed segment time, with tabular digits.
                AppText(
                    LiveFormat.hms(f.seconds),
                    modifier = Modifier.alignByBaseline(),
                    style = AppTheme.Typography.footnote.copy(fontFeatureSettings = "tnum"),
                    color = AppTheme.Palette.inkMuted,
                    maxLines = 1,
                    softWrap = false,
                )
                // Power shows in bold when the segment has a `smart` value; without one the row
                // reads "free" in the faint colour.
                f.smart?.let {
                    AppText(
                        PowerDisplay.string(it),
                        modifier = Modifier.alignByBaseline(),
                        style = AppTheme.Typography.subheadline.copy(
                            fontWeight = FontWeight.Bold,
                            fontFeatureSettings = "tnum",
                        ),
                        maxLines = 1,
                        softWrap = false,
                    )
                } ?: AppText(
                    "free",
                    modifier = Modifier.alignByBaseline(),
                    style = AppTheme.Typography.footnote,
                    color = dim,
                    maxLines = 1,
                    softWrap = false,
                )
            }
            // The standing line appears only on the row the ledger picks for it.
            standing?.let {
                BasicText(
                    it,
                    modifier = Modifier.trimLineLeading(caption),
                    style = caption,
                    softWrap = false,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Returns null when the session has no attempt of its own or no PB exists for its erg type.
 */
@Composable
private fun standingAgainstBest(attempts: List<WorkoutAttempt>, mine: WorkoutAttempt?): AnnotatedString? {
    mine ?: return null
    val best = attempts.bestFor(mine) ?: return null
    // When the PB is this session's own attempt, the line reads "personal best" instead of a
    // delta.
    if (best.sessionId == mine.sessionId) {
        return buildAnnotatedString { withStyle(SpanStyle(color = AppTheme.Palette.ink)) { append("personal best") } }
    }
    // A delta that can't be formed (null) suppresses the standing line.
    val delta = AttemptDelta.of(mine.metric, scored(best), scored(mine)) ?: return null
    // Better is green-toned, worse red-toned; null (no direction) uses secondary text.
    val tint = when (delta.better) {
        true -> AppTheme.Palette.diffGood
        false -> AppTheme.Palette.diffBad
        null -> AppTheme.Palette.textSecondary
    }
    // The delta text takes the tint, the " vs best" suffix stays faint.
    return buildAnnotatedString {
        withStyle(SpanStyle(color = tint)) { append(delta.text) }
        withStyle(SpanStyle(color = AppTheme.Palette.inkFaint)) { append(" vs best") }
    }
}

/**
 * For power attempts the smart average is cut to whole watts before comparing (245.7 becomes
 * 245.0); without one, and for every other metric, the attempt's own value is used.
 */
private fun scored(attempt: WorkoutAttempt): Double? =
    if (attempt.metric == "power") {
        attempt.smartAvgWatt?.toInt()?.toDouble() ?: attempt.value
    } else attempt.value

/**
 * Surfaces this session's repeated shapes and points at the shared summary, where the same shape
 * was rowed in every other session as well.
 */
@Composable
private fun PieceDoorway(
    pieces: List<SessionPiece>,
    facts: List<SegmentFacts>,
    session: Session,
    onOpenShape: (String) -> Unit,
) {
    // Durations of the main splits; only a workout with exactly one of them gets notices.
    val prescribed = facts.flatMap { fact ->
        fact.splits.mapIndexedNotNull { index, split ->
            split.durationSeconds.takeIf { index < fact.roles.size && fact.roles[index] == SegmentRole.Main }
        }
    }.distinct()
    // Two distinct main durations, or none, means no notices. Distinctness is exact, so 120.0 and
    // 120.2 seconds count as two and suppress them.
    if (prescribed.size != 1) return
    // Pieces match within half a second, so with 120.0 prescribed a main piece of 120.3 s
    // qualifies and one of 120.6 s does not.
    val main = pieces.filter { piece ->
        piece.role == "main" && prescribed.any { abs(it - piece.durationSeconds) < 0.5 }
    }

    // One notice per shape key.
    val shapes = main.groupBy { it.shapeKey }

    // Each shape key gets its own notice, built from its first piece.
    shapes.forEach { (shapeKey, reps) ->
        val probe = reps.first()
        // Without a known count the shape is treated as rowed before.
        val priorAppearances = probe.shapeReps ?: 2

        // Count of this shape's matching pieces in this session.
        val here = if (reps.size == 1) "1 here" else "${reps.size} here"
        // The all-sessions total appears only when the count is known.
        val everTotal = probe.shapeReps?.let { "$it in all" }

        // A known count of 1 reads as a first; a higher count or an unknown one (treated as 2)
        // reads as rowed before. With an unknown count the message starts "1 here · …" with no "in
        // all" part.
        ListNoticeRow(
            title = if (priorAppearances > 1) {
                "${shapeName(probe, session)} — you have rowed this before"
            } else {
                "Your first ${shapeName(probe, session)}"
            },
            message = if (priorAppearances > 1) {
                "${listOfNotNull(here, everTotal).joinToString(" · ")} · see every one, in the context it was rowed in."
            } else {
                "Row it again and they line up on one page, in the context each was rowed in."
            },
            leadsSomewhere = true,
            action = { onOpenShape(shapeKey) },
        )
    }
}

/**
 * The label follows the unit in the shape key: a key whose text after its last colon starts with
 * 'd' is named by distance, any other key by duration.
 */
private fun shapeName(piece: SessionPiece, session: Session): String {
    // With no colon the whole key is used; an empty remainder gives null and so a duration.
    val unit = piece.shapeKey.substringAfterLast(':').firstOrNull()
    val amount = when (unit) {
        'd' -> DistanceDisplay.string(piece.distanceMeters)
        else -> LiveFormat.hms(piece.durationSeconds)
    }
    // The erg label is appended when the session's erg type is resolved.
    return session.resolvedErgType?.let { "$amount on the ${it.label}" } ?: amount
}

@Composable
private fun RestsSwitch(on: Boolean, onToggle: () -> Unit) {
    // Short aliases for the theme's palette and control sizes.
    val p = AppTheme.Palette
    val c = AppTheme.Control
    // On uses the go colours for track and edge, off the plain track and card border.
    val track = if (on) p.go else p.track
    val edge = if (on) p.goDeep else p.cardBorder
    // The knob shadow is black at the theme's alpha.
    val shadow = Color.Black.copy(alpha = c.headSwitchKnobShadow)
    // The whole row is one switch for accessibility: merged semantics, the Switch role and an
    // on/off state description.
    Row(
        Modifier
            .appPress(AppPress.Tile, role = Role.Switch, onClick = onToggle)
            .semantics(mergeDescendants = true) {
                contentDescription = "Rest rows"
                stateDescription = if (on) "on" else "off"
            },
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Custom switch: track + white knob; only the knob casts a shadow.
        Box(
            Modifier
                .size(c.headSwitchWidth, c.headSwitchHeight)
                .background(track, CircleShape)
                .border(AppTheme.Spacing.hairline, edge, CircleShape)
                .padding(c.headSwitchInset),
            contentAlignment = if (on) Alignment.CenterEnd else Alignment.CenterStart,
        ) {
            // The knob fills the track height less the inset on both sides, e.g. a height of 28
            // with inset 3 gives a 22 knob; the box alignment moves it to the end when on.
            val knobSize = c.headSwitchHeight - c.headSwitchInset * 2
            Box(
                Modifier
                    .size(knobSize)
                    .shadow(
                        AppTheme.Spacing.hairline,
                        CircleShape,
                        ambientColor = shadow,
                        spotColor = shadow,
                    )
                    .background(Color.White, CircleShape),
            )
        }
        // The label brightens to ink when rests are shown.
        AppText(
            "rests",
            style = AppTheme.Typography.footnote,
            color = if (on) p.ink else p.inkFaint,
            maxLines = 1,
            softWrap = false,
        )
    }
}

// Draws the splits band of the session detail screen: a list of segments
// with their interval splits, or a notice when the erg sent none.
@Composable
private fun SplitsBand(
    segs: List<SessionSegment>,
    facts: List<SegmentFacts>,
    pb5kSeconds: Int?,
    showsRests: Boolean,
    selectedSplit: Pair<Int, Int>?,
    anchors: List<BringIntoViewRequester>,
    onSelect: (Int, Int) -> Unit,
) {
    // True also when there are no facts at all; then a notice replaces the table and no anchors
    // are attached.
    if (facts.all { it.splits.isEmpty() }) {
        Column(
            modifier = Modifier.padding(
                horizontal = AppTheme.Spacing.md,
                vertical = AppTheme.Spacing.sm,
            ),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
        ) {
            // Notice that the erg sent no interval splits.
            AppText(
                "No interval splits recorded by the erg.",
                color = AppTheme.Palette.textSecondary,
                style = AppTheme.Typography.caption,
            )
            // Reassures that totals, charts and export still exist.
            AppText(
                "The session itself is intact — its totals, charts and FIT export are built " +
                    "from whatever the erg did send.",
                color = AppTheme.Palette.textSecondary,
                style = AppTheme.Typography.caption,
            )
        }
        // Nothing else in the band is drawn.
        return
    }
    // Headers are drawn once above all segment tables.
    Column(
        modifier = Modifier
            .padding(vertical = AppTheme.Spacing.sm)
            .appListBand()
            .padding(horizontal = AppTheme.Spacing.md)
            .padding(top = AppTheme.Spacing.xs),
    ) {
        // One shared header row, then one table per segment.
        SplitsTableHeaderRow()
        // `facts`, `segs` and `anchors` are read by the same index and are equal in length.
        segs.forEachIndexed { index, segment ->
            val group = facts[index]
            // Segment group headings appear only with two or more segments; the first omits its
            // rule.
            if (segs.size > 1) {
                SegmentGroupRow(segment, group, showsRule = index != 0)
            }
            // Scroll anchor for this segment's splits.
            val anchor = Modifier.bringIntoViewRequester(anchors[index])
            // Every branch attaches the segment's anchor, so a ledger tap always has a scroll
            // target.
            when {
                // Only the selection for this segment index highlights here; the split object from
                // the callback is ignored and only its index is reported.
                group.splits.isNotEmpty() -> SplitsTable(
                    splits = group.splits,
                    roles = group.roles,
                    pb5kSeconds = pb5kSeconds,
                    rowHeight = AppTheme.Control.splitRowHeight,
                    selectedSplit = selectedSplit?.takeIf { it.first == index }?.second,
                    onSelectSplit = remember(onSelect, index) {
                        { split: Split, splitIndex: Int -> onSelect(index, splitIndex) }
                    },
                    showsHeader = false,
                    showsRests = showsRests,
                    modifier = anchor,
                )
                // A workout segment without splits: say so instead of leaving a bare header.
                segment.isWorkout -> AppText(
                    "No interval splits recorded by the erg.",
                    color = AppTheme.Palette.textSecondary,
                    style = AppTheme.Typography.caption,
                    modifier = anchor.padding(vertical = AppTheme.Spacing.xs),
                )
                // Other segments still get their anchor.
                else -> Box(anchor)
            }
        }
    }
}

// Summary header of the session detail screen: title, personal-best badge, ergometer type,
// date, completion and club note, followed by the figures.
@Composable private fun SummaryHeader(detail: SessionDetail, splits: List<Split>) {
    // Title parts come from the runs and template title, not from the session alone.
    val s = detail.session
    val parts = SessionTitle.parts(detail.runs, detail.templateTitle)
    Column(Modifier.fillMaxWidth().padding(horizontal = AppTheme.Spacing.md)
        .padding(top = AppTheme.Spacing.sm, bottom = AppTheme.Spacing.md),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.md)) {
        Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.tight)) {
            AdaptiveStack(spacing = AppTheme.Spacing.xs) {
                // PB badge sits next to the name, stacked by the adaptive layout when space is
                // short.
                AppText(parts.name, style = AppTheme.Typography.title2.copy(fontWeight = FontWeight.ExtraBold))
                if (detail.isPB) PBBadge("Personal best")
            }
            Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.microPlus), verticalAlignment = Alignment.Top) {
                // Erg label and its dot separator appear only when the erg type is resolved.
                s.resolvedErgType?.let {
                    AppText(it.label, Modifier.alignByBaseline(), AppTheme.Typography.footnote, AppTheme.Palette.inkMuted)
                    AppText("·", Modifier.alignByBaseline(), AppTheme.Typography.footnote, AppTheme.Palette.inkMuted)
                }
                // Date and time in the session's own time zone.
                AppText(SessionTime.dateTime(s.startedAt, s.timeZoneIdentifier), Modifier.alignByBaseline(), AppTheme.Typography.footnote, AppTheme.Palette.inkMuted)
                // Completion text, if any, is drawn in the work colour.
                parts.completion?.let {
                    AppText(it, Modifier.alignByBaseline(), AppTheme.Typography.footnote, AppTheme.Palette.work)
                }
            }
        }
        // A missing counted flag is treated as not counted, giving the info icon and secondary
        // colour.
        s.clubNote?.let { note ->
            val counted = s.clubCounted == true
            val color = if (counted) AppTheme.Palette.success else AppTheme.Palette.textSecondary
            Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.microPlus), verticalAlignment = Alignment.Top) {
                AppIcon(if (counted) Lucide.BadgeCheck else Lucide.Info, null,
                    tint = color, font = AppTheme.Typography.caption, filled = counted)
                AppText(note, style = AppTheme.Typography.caption, color = color)
            }
        }
        // Figures close the header, using the same splits as the rest of the screen.
        Figures(s, splits)
    }
}

private fun figuresCell(cells: List<SessionSummaryMetrics.Cell>, label: String): SessionSummaryMetrics.Cell? =
    cells.firstOrNull { it.label == label }

@Composable
private fun SectionLabel(text: String) {
    // Labels are upper-cased with slight tracking.
    AppText(
        text = text.uppercase(),
        style = AppTheme.Typography.sectionLabel.copy(letterSpacing = 0.6f.sp),
        color = AppTheme.Palette.inkFaint,
        maxLines = 1,
        softWrap = false,
    )
}

/** The session's segments in one band, one tappable row each, split by hairline dividers. */
@Composable
private fun SegmentLedger(
    segs: List<SessionSegment>,
    facts: List<SegmentFacts>,
    attempts: List<WorkoutAttempt>,
    reading: WorkoutAttempt?,
    onTap: (Int) -> Unit
) {
    // The workout segment with the most main-work time carries the standing against the best attempt.
    val primary = segs.indices.filter { segs[it].isWorkout }.maxByOrNull { mainWorkSeconds(facts[it]) }
    // `primary` is the workout segment with the most main-work time (ties keep the first); only
    // that row gets the standing line.
    val standing = standingAgainstBest(attempts, reading)
    Column(modifier = Modifier.appListBand()) {
        segs.forEachIndexed { i, seg ->
            LedgerRow(seg, facts[i], standing = if (seg.isWorkout && i == primary) standing else null,
                modifier = Modifier.appPress(onClick = { onTap(i) }))
            // Dividers go between rows, not after the last.
            if (i < segs.size - 1) HairlineDivider()
        }
    }
}

/** A segment's main-work time: the summed duration of its splits whose role is Main. A split
 *  without a role counts as Main. */
private fun mainWorkSeconds(f: SegmentFacts): Double =
    f.splits.mapIndexed { i, r -> if (f.roles.getOrElse(i) { SegmentRole.Main } == SegmentRole.Main) r.durationSeconds else 0.0 }
        .sum()

private fun splitSelected(onSelect: (Int, Int) -> Unit, i: Int, split: Split, j: Int) =
    onSelect(i, j)

// The session's summary figure for the chart kind; without one, the mean of the trace values.
private fun headlineAverage(
    kind: ChartKind,
    session: Session,
    splits: List<Split>,
    series: TraceSeries?,
): Double {
    // Each chart kind prefers a summary figure; pace counts only when positive, so a zero pace
    // falls through to the trace mean.
    val metric =
        when (kind) {
            ChartKind.Pace ->
                SessionSummaryMetrics.avgPaceWorkOnly(session, splits).takeIf { it > 0 }
            ChartKind.Power -> SessionSummary.avgPower(session)?.toDouble()
            ChartKind.HR -> SessionSummary.avgHR(session)?.toDouble()
            ChartKind.SR -> SessionSummaryMetrics.avgSpm(splits)?.toDouble()
        }
    // A summary figure, when present, wins over the trace.
    if (metric != null) return metric
    // A missing or empty series gives 0.0.
    if (series == null || series.isEmpty) return 0.0
    // Otherwise the plain mean of the trace values, e.g. 2, 4 and 6 average to 4.0.
    val values = series.v.toList()
    return values.sum() / values.size
}
