package app.zenmerex.android.ui.live

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.zenmerex.android.domain.CompletedLap
import app.zenmerex.android.domain.DistanceDisplay
import app.zenmerex.android.domain.Duration
import app.zenmerex.android.domain.DurationDisplay
import app.zenmerex.android.domain.IntensityBand
import app.zenmerex.android.domain.IntervalKind
import app.zenmerex.android.domain.LiveFormat
import app.zenmerex.android.domain.MetricDisplay
import app.zenmerex.android.domain.PaceMath
import app.zenmerex.android.domain.PowerMath
import app.zenmerex.android.domain.PreparedInterval
import app.zenmerex.android.domain.Rounding
import app.zenmerex.android.domain.band
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.BandChip
import app.zenmerex.android.ui.shared.CapLabel
import app.zenmerex.android.ui.shared.restFoldSuffix

import kotlinx.coroutines.flow.first

/** Flattened list item: lap header rows and lap body rows. */
private sealed class LapItem {
    /**
     * Both item kinds carry a gap, so spacing needs no type check.
     */
    abstract val gap: Dp

    data class Header(
        val name: String,
        override val gap: Dp,
    ) : LapItem()

    data class Body(
        val row: LapListModel.Row,
        override val gap: Dp,
    ) : LapItem()
}

/** A single styled stat string; when [tint] is set it colours the whole string. */
private class LapStat(
    val value: String,
    val tint: Color? = null,
)

/** Whether a measured row height is positive. */
private suspend fun isPositiveHeight(height: Int): Boolean = height > 0

/**
 * The portrait lap list: the model's sections top to bottom, each under its workout name, with the
 * current row drawn as the live [SessionCurrentPanel]. The list keeps the current row a third of the
 * way down whenever it moves on.
 */
@Composable
fun LapListView(
    model: LapListModel,
    state: LiveSessionState,
    metrics: LiveMetrics,
    isFinished: Boolean = false,
    modifier: Modifier = Modifier,
) {
    LapColumn(
        model = model,
        state = state,
        modifier = modifier,
        inset = AppTheme.Spacing.smPlus,
        follows = !isFinished,
    ) { row ->
        if (isFinished) {
            // A finished session has no live row; what was current reads as a plain plan row.
            if (row is LapListModel.Row.Current) PlanLine(row.interval, row.number.toString(), row.restSeconds, state)
        } else {
            SessionCurrentPanel(model = model, state = state, metrics = metrics)
        }
    }
}

/**
 * The landscape lap table beside the steering column. The live card sits in the steering column,
 * so the current row here is a highlighted table row with the interval's running figures; every
 * other row is drawn at [railAlpha]. [tableInset] pads the table's sides.
 */
@Composable
fun LapTable(
    model: LapListModel,
    state: LiveSessionState,
    metrics: LiveMetrics,
    modifier: Modifier = Modifier,
    railAlpha: Float = 1f,
    tableInset: Dp = AppTheme.Spacing.smPlus,
) {
    LapColumn(
        model = model,
        state = state,
        modifier = modifier,
        inset = tableInset,
        follows = true,
        railAlpha = railAlpha,
    ) { row ->
        when (row) {
            is LapListModel.Row.Current -> CurrentLine(row, state, metrics)
            else -> FreeLapLine(state, metrics)
        }
    }
}

/**
 * The shared list: a column header, then every item of [model]. [current] draws the current row
 * (planned or free). With [follows] the current row is scrolled to [AppTheme.Laps.currentRowAnchorY]
 * of the height once the list has one.
 */
@Composable
private fun LapColumn(
    model: LapListModel,
    state: LiveSessionState,
    modifier: Modifier,
    inset: Dp,
    follows: Boolean,
    railAlpha: Float = 1f,
    current: @Composable (LapListModel.Row) -> Unit,
) {
    val items = remember(model) { lapItems(model) }
    val listState = rememberLazyListState()
    // Item 0 is the column header, so list positions are one past the item indices.
    val currentAt = items.indexOfFirst { it is LapItem.Body && it.row.isCurrent }
    LaunchedEffect(currentAt, follows) {
        if (!follows || currentAt < 0) return@LaunchedEffect
        // Waits for the first measured height, so the anchor is never computed against zero.
        val height = snapshotFlow { listState.layoutInfo.viewportSize.height }.first { isPositiveHeight(it) }
        listState.animateScrollToItem(currentAt + 1, -(height * AppTheme.Laps.currentRowAnchorY).toInt())
    }
    LazyColumn(
        modifier = modifier,
        state = listState,
        contentPadding = PaddingValues(horizontal = inset, vertical = AppTheme.Spacing.xs),
    ) {
        item { LapHeaderLine(state.metricDisplay, Modifier.alpha(railAlpha)) }
        itemsIndexed(items) { _, item ->
            when (item) {
                is LapItem.Header -> SectionTitle(item.name, Modifier.padding(top = item.gap).alpha(railAlpha))
                is LapItem.Body -> {
                    val row = item.row
                    Box(Modifier.padding(top = item.gap).alpha(if (row.isCurrent) 1f else railAlpha)) {
                        when (row) {
                            is LapListModel.Row.Current, LapListModel.Row.CurrentFree -> current(row)
                            is LapListModel.Row.Past -> PastLine(row.lap, row.number, row.restSeconds, state)
                            is LapListModel.Row.Upcoming -> PlanLine(row.interval, row.number.toString(), row.restSeconds, state)
                            is LapListModel.Row.UpcomingGroup ->
                                PlanLine(row.interval, row.number.toString(), row.restSeconds, state, reps = row.reps)
                            is LapListModel.Row.RestAhead -> PlanLine(row.interval, "", null, state)
                            is LapListModel.Row.Band -> BandTitle(row.title)
                        }
                    }
                }
            }
        }
    }
}

private val LapListModel.Row.isCurrent: Boolean
    get() = this is LapListModel.Row.Current || this is LapListModel.Row.CurrentFree

/** Sections flattened into headers and rows; the first item gets no gap. */
private fun lapItems(model: LapListModel): List<LapItem> = buildList {
    model.sections.forEach { section ->
        // The lone free row, and rows before any named block, go without a header.
        if (!section.isLiveFreeOnly && section.name.isNotEmpty()) {
            add(LapItem.Header(section.name, if (isEmpty()) 0.dp else AppTheme.Spacing.md))
        }
        section.rows.forEach { row ->
            val gap = when {
                isEmpty() -> 0.dp
                row is LapListModel.Row.Band || row.isCurrent -> AppTheme.Spacing.xs
                else -> AppTheme.Spacing.tight
            }
            add(LapItem.Body(row, gap))
        }
    }
}

// MARK: - Rows

/** Column captions: time, the average in the chosen metric, metres and heart rate. */
@Composable
private fun LapHeaderLine(display: MetricDisplay, modifier: Modifier = Modifier) {
    LapLine(
        number = "",
        band = null,
        time = LapStat("TIME"),
        stats = listOf(
            LapStat(if (display == MetricDisplay.Pace) "⌀ PACE" else "⌀ W"),
            LapStat("M"),
            LapStat("HR"),
            LapStat(""),
        ),
        modifier = modifier,
        caption = true,
    )
}

/** A finished lap: its time, average against the target, metres, heart rate and the rest it absorbed. */
@Composable
private fun PastLine(lap: CompletedLap, number: Int, restSeconds: Double?, state: LiveSessionState) {
    val display = state.metricDisplay
    val isRest = lap.kind == IntervalKind.Rest
    LapLine(
        number = number.toString(),
        band = IntensityBand.band(lap.target, lap.kind, state.pb5kSeconds),
        time = LapStat(LiveFormat.hms(lap.actualSeconds)),
        stats = listOf(
            LapStat(lapAverage(lap.avgPower, display), if (isRest) null else lapDiffInk(lap, display, state.pb5kSeconds)),
            LapStat(DistanceDisplay.groupedMetres(Rounding.halfAwayFromZeroToInt(lap.actualMeters))),
            LapStat(LiveFormat.metric(lap.avgHR), AppTheme.Palette.heart),
            LapStat(restSeconds?.let(::restFoldSuffix) ?: "", AppTheme.Palette.rest),
        ),
        // A skipped lap stays in the ledger, faded.
        modifier = if (lap.skipped) Modifier.alpha(AppTheme.Control.disabledOpacity) else Modifier,
        ink = if (isRest) AppTheme.Palette.liveLabelInk else AppTheme.Palette.liveValueInk,
    )
}

/** A planned interval: its amount (times [reps] for a group), its target and its trailing rest. */
@Composable
private fun PlanLine(
    interval: PreparedInterval,
    number: String,
    restSeconds: Double?,
    state: LiveSessionState,
    reps: Int = 1,
) {
    val isRest = interval.kind == IntervalKind.Rest
    val amount = amountText(interval.duration)
    val target = if (isRest) interval.displayName
        else interval.target?.plannedString(state.pb5kSeconds, state.metricDisplay) ?: interval.displayName
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.LapColumns.gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Leader(number, IntensityBand.band(interval.target, interval.kind, state.pb5kSeconds))
        Cell(
            LapStat(if (reps > 1) "$reps × $amount" else amount, if (isRest) AppTheme.Palette.rest else null),
            Modifier.width(if (reps > 1) AppTheme.LapColumns.time + AppTheme.LapColumns.stat else AppTheme.LapColumns.time),
            AppTheme.Palette.liveValueInk,
            TextAlign.Start,
        )
        AppText(
            target,
            modifier = Modifier.weight(1f),
            style = AppTheme.Typography.metricCaption,
            color = if (isRest) AppTheme.Palette.rest else AppTheme.Palette.liveLabelInk,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        restSeconds?.let {
            AppText(
                restFoldSuffix(it),
                style = AppTheme.Typography.metricCaption,
                color = AppTheme.Palette.rest,
                maxLines = 1,
                softWrap = false,
            )
        }
    }
}

/** The current planned interval as a table row: its running time, average, metres and live heart rate. */
@Composable
private fun CurrentLine(row: LapListModel.Row.Current, state: LiveSessionState, metrics: LiveMetrics) {
    val isRest = row.interval.kind == IntervalKind.Rest
    LapLine(
        number = row.number.toString(),
        band = IntensityBand.band(row.interval.target, row.interval.kind, state.pb5kSeconds),
        time = LapStat(LiveFormat.hms(metrics.smoothedIntervalElapsedSeconds)),
        stats = listOf(
            LapStat(displayedIntervalAverage(state, metrics).text(state.metricDisplay)),
            LapStat(DistanceDisplay.groupedMetres(Rounding.halfAwayFromZeroToInt(if (isRest) metrics.restMeters else metrics.currentIntervalMeters))),
            LapStat(LiveFormat.metric(metrics.liveHeartRate), AppTheme.Palette.heart),
            LapStat(row.restSeconds?.let(::restFoldSuffix) ?: "", AppTheme.Palette.rest),
        ),
        modifier = Modifier
            .clip(AppTheme.Shape.continuous(AppTheme.Radius.sm))
            .background(AppTheme.Palette.liveCurrentWash)
            .padding(vertical = AppTheme.Spacing.micro),
    )
}

/** The open free-row stretch: its running time, average, metres and live heart rate. */
@Composable
internal fun FreeLapLine(state: LiveSessionState, metrics: LiveMetrics, modifier: Modifier = Modifier) {
    val average = if (state.metricDisplay == MetricDisplay.Pace) {
        if (metrics.freeSegmentAvgPaceSecondsPer500m > 0) PaceMath.formatTenths(metrics.freeSegmentAvgPaceSecondsPer500m) else LiveFormat.placeholder
    } else {
        LiveFormat.metric(metrics.freeSegmentAvgWatts)
    }
    LapLine(
        number = "",
        band = null,
        time = LapStat(LiveFormat.hms(metrics.freeSegmentDisplaySeconds)),
        stats = listOf(
            LapStat(average),
            LapStat(DistanceDisplay.groupedMetres(Rounding.halfAwayFromZeroToInt(metrics.freeSegmentMeters))),
            LapStat(LiveFormat.metric(metrics.liveHeartRate), AppTheme.Palette.heart),
            LapStat("FREE", AppTheme.Palette.live),
        ),
        modifier = modifier
            .clip(AppTheme.Shape.continuous(AppTheme.Radius.sm))
            .background(AppTheme.Palette.liveCurrentWash)
            .padding(vertical = AppTheme.Spacing.micro),
    )
}

/**
 * One ledger line: the number and band chip as a leader, the time column, then fixed stat columns
 * with the last one taking what is left. [caption] draws every text as a column caption.
 */
@Composable
private fun LapLine(
    number: String,
    band: IntensityBand?,
    time: LapStat,
    stats: List<LapStat>,
    modifier: Modifier = Modifier,
    ink: Color = AppTheme.Palette.liveValueInk,
    caption: Boolean = false,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.LapColumns.gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Leader(number, band)
        Cell(time, Modifier.width(AppTheme.LapColumns.time), ink, TextAlign.Start, caption)
        stats.forEachIndexed { i, stat ->
            val width = if (i == stats.lastIndex) Modifier.weight(1f) else Modifier.width(AppTheme.LapColumns.stat)
            Cell(stat, width, ink, TextAlign.End, caption)
        }
    }
}

/** The number and the band chip, [AppTheme.LapColumns.leader] wide; no chip leaves its slot empty. */
@Composable
private fun Leader(number: String, band: IntensityBand?) {
    Row(
        modifier = Modifier.width(AppTheme.LapColumns.leader),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppText(
            number,
            modifier = Modifier.width(AppTheme.LapColumns.index),
            style = AppTheme.Typography.metricCaption,
            color = AppTheme.Palette.liveLabelInk,
            maxLines = 1,
            softWrap = false,
            textAlign = TextAlign.End,
            minScale = AppTheme.MinScale.sessionMetric,
        )
        if (band != null) {
            BandChip(band, height = AppTheme.LapColumns.chipHeight, width = AppTheme.LapColumns.chip)
        } else {
            Spacer(Modifier.width(AppTheme.LapColumns.chip))
        }
    }
}

@Composable
private fun RowScope.Cell(stat: LapStat, modifier: Modifier, ink: Color, align: TextAlign, caption: Boolean = false) {
    if (caption) {
        Box(modifier, contentAlignment = if (align == TextAlign.End) Alignment.CenterEnd else Alignment.CenterStart) {
            CapLabel(stat.value, AppTheme.Palette.liveLabelInk, maxLines = 1)
        }
        return
    }
    AppText(
        stat.value,
        modifier = modifier,
        style = AppTheme.Typography.metricSub,
        // The placeholder keeps the label ink, whatever the stat's tint.
        color = if (stat.value == LiveFormat.placeholder) AppTheme.Palette.liveLabelInk else stat.tint ?: ink,
        maxLines = 1,
        softWrap = false,
        textAlign = align,
        minScale = AppTheme.MinScale.sessionMetric,
    )
}

/** A block's title above its rows. */
@Composable
private fun SectionTitle(name: String, modifier: Modifier = Modifier) {
    AppText(
        name,
        modifier = modifier.fillMaxWidth(),
        style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
        color = AppTheme.Palette.textPrimary,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/** A ROWED / NOW / COMING marker, set after the leader so it lines up with the time column. */
@Composable
private fun BandTitle(title: String) {
    AppText(
        title,
        modifier = Modifier.padding(start = AppTheme.LapColumns.leader + AppTheme.LapColumns.gap),
        style = AppTheme.Typography.bandLabel,
        color = AppTheme.Palette.liveLabelInk,
        maxLines = 1,
    )
}

// MARK: - Values

/** A lap's average in the chosen metric: pace from the lap's watts, or the watts. */
private fun lapAverage(watts: Int, display: MetricDisplay): String = when (display) {
    MetricDisplay.Pace -> if (watts > 0) PaceMath.formatTenths(PowerMath.pace500FromWatts(watts)) else LiveFormat.placeholder
    MetricDisplay.Power -> LiveFormat.metric(watts)
}

/** The ink of a work lap's average against its target, or null when on target or unplaceable. */
@Composable
private fun lapDiffInk(lap: CompletedLap, display: MetricDisplay, pb5kSeconds: Int?): Color? {
    val target = lap.target ?: return null
    if (lap.avgPower <= 0) return null
    // Same tolerances as the live card: 1 W for power, 0.05 s for pace, where slower is behind.
    val diff = when (display) {
        MetricDisplay.Power -> {
            val watts = target.displayWatts(pb5kSeconds) ?: return null
            TargetDiff.of((lap.avgPower - watts).toDouble(), 1.0)
        }
        MetricDisplay.Pace -> {
            val pace = target.displayPace500(pb5kSeconds) ?: return null
            TargetDiff.of(pace - PowerMath.pace500FromWatts(lap.avgPower), 0.05)
        }
    }
    return if (diff == TargetDiff.On) null else diff.ink
}

/** A duration as written in the plan: "2:00", "500 m", or "Open". */
private fun amountText(duration: Duration): String = when (duration) {
    is Duration.Time -> DurationDisplay.formatSeconds(duration.seconds)
    is Duration.Distance -> DistanceDisplay.string(duration.meters)
    Duration.Open -> "Open"
}
