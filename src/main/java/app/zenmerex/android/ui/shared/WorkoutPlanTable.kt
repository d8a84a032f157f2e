package app.zenmerex.android.ui.shared

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.zenmerex.android.domain.Block
import app.zenmerex.android.domain.BlockEntry
import app.zenmerex.android.domain.Duration
import app.zenmerex.android.domain.EffortAdjustment
import app.zenmerex.android.domain.IntensityBand
import app.zenmerex.android.domain.IntervalKind
import app.zenmerex.android.domain.LiveFormat
import app.zenmerex.android.domain.MetricDisplay
import app.zenmerex.android.domain.RestMode
import app.zenmerex.android.domain.SegmentRole
import app.zenmerex.android.domain.WorkoutEstimate
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.domain.band
import app.zenmerex.android.domain.displayString

import java.util.UUID

@Composable
fun WorkoutPlanTable(
    template: WorkoutTemplate,
    modifier: Modifier = Modifier,
    pb5kSeconds: Int? = null,
    effort: EffortAdjustment = EffortAdjustment.normal,
    onTapStep: ((UUID) -> Unit)? = null,
    /** How far the row rules and blocks reach past the table's edges, measured against the
     * row's own leading inset. */
    washBleed: Dp = AppTheme.Spacing.md,
    /** Render at most this many rows before collapsing the rest behind a "Show all" row; `null`
     * always renders the full plan. */
    rowCap: Int? = 14,
    display: MetricDisplay = MetricDisplay.default,
) {
    // This is remembered without keys, so once the plan is expanded it stays expanded even when a
    // different template is passed.
    var showsEverything by remember { mutableStateOf(false) }
    val dense = LocalDensity.current.needsStackedLayout

    // Rebuilt only when the plan, pace, effort or display changes.
    val planGroups = remember(template, pb5kSeconds, effort, display) {
        planGroups(template, pb5kSeconds, effort, display)
    }
    val showing = shownGroups(planGroups, rowCap, showsEverything)
    val totalRows = planGroups.sumOf { it.rows.size }
    val shownRows = showing.sumOf { it.rows.size }
    // This counts plan rows, not repetitions. A repeat block adds its rows once however many times
    // it runs.
    val rowsHidden = totalRows - shownRows

    // Every target cell reports the width it wants; the column settles on the widest so the
    // targets line up across rows.
    var targetColumn by remember { mutableIntStateOf(0) }
    // The map is recreated whenever the groups are rebuilt. Widths from the old plan's rows then
    // stop counting once the next report recomputes the maximum.
    val columnWidths = remember(planGroups) { mutableMapOf<Any, Int>() }
    val reportColumnWidth = remember(columnWidths) {
        { key: Any, width: Int ->
            if (columnWidths[key] != width) {
                columnWidths[key] = width
                // This runs during layout and writes Compose state, which triggers recomposition.
                // The inequality guard keeps a row that reports the same width again from causing
                // an endless relayout.
                targetColumn = columnWidths.values.maxOrNull() ?: 0
            }
        }
    }

    // The narrowest a label may get: a single ellipsis.
    val ellipsis = rememberTextMeasurer().measure(
        text = "…",
        style = AppTheme.Typography.callout,
    ).size.width
    val targetColumnLayout = PlanTargetColumn(
        width = targetColumn,
        labelMin = ellipsis,
        report = reportColumnWidth,
    )

    // Whatever part of the bleed exceeds the row's leading inset lets the blocks escape to the
    // leading side; the rest is left for the rules.
    val railBleedStart = maxOf(0.dp, washBleed - AppTheme.Control.planRowLeading)
    val bleeds = PlanBleeds(
        leading = railBleedStart,
        trailing = washBleed - railBleedStart,
        escape = washBleed + railBleedStart,
    )

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        showing.forEachIndexed { index, group ->
            key(group.id) {
                // Consecutive repeat blocks are separated by a small gap.
                if (index > 0 && group.isRepeat && showing[index - 1].isRepeat) {
                    Spacer(Modifier.height(AppTheme.Spacing.tight))
                }
                PlanBlock(
                    group = group,
                    isFirstBlock = index == 0,
                    dense = dense,
                    bleeds = bleeds,
                    column = targetColumnLayout,
                    onTapStep = onTapStep,
                )
            }
        }

        if (rowsHidden > 0) {
            // Disclosure row that expands the capped plan.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = AppTheme.Spacing.md)
                    .heightIn(min = AppTheme.ControlHeight.tap)
                    .plainTap { showsEverything = true },
                contentAlignment = Alignment.Center,
            ) {
                AppText(
                    text = "Show all ${intervalCount(planGroups)} intervals",
                    style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
                    color = AppTheme.Palette.accent,
                )
            }
            HairlineDivider(
                color = AppTheme.Palette.separator,
                modifier = Modifier.padding(
                    top = AppTheme.Spacing.md,
                    bottom = AppTheme.Spacing.md,
                ),
            )
        }
    }
}

/**
 * One group of the plan. Rules sit between rows, and repeated work is wrapped by a
 * [RepeatBracket].
 */
@Composable
private fun PlanBlock(
    group: PlanGroup,
    isFirstBlock: Boolean,
    dense: Boolean,
    bleeds: PlanBleeds,
    column: PlanTargetColumn,
    onTapStep: ((UUID) -> Unit)?,
) {
    val rows: @Composable ColumnScope.() -> Unit = {
        group.rows.forEachIndexed { index, row ->
            key(row.entryID ?: index) {
                // No rule above the very first row of the table.
                if (!(isFirstBlock && index == 0)) {
                    HairlineDivider(
                        color = AppTheme.Palette.separator,
                        modifier = Modifier.bleedHorizontally(
                            leading = bleeds.leading,
                            trailing = bleeds.trailing,
                        ),
                    )
                }
                PlanLine(
                    row = row,
                    mark = group.mark(index),
                    dense = dense,
                    column = column,
                    onTapStep = onTapStep,
                    modifier = Modifier.repeatBracketFirst(index == 0).repeatBracketEnd(index == group.rows.lastIndex),
                )
            }
        }
    }

    // Only repeated groups get the bracket.
    val escaped = Modifier.escapeLeading(bleeds.escape)
    if (group.isRepeat) {
        RepeatBracket(
            badge = group.badge,
            ink = AppTheme.Palette.textPrimary,
            drawsBracket = !dense,
            leadingBleed = bleeds.leading,
            trailingBleed = bleeds.trailing,
            modifier = escaped
                .fillMaxWidth()
                .semantics {
                    // Screen readers get the repeat count from here.
                    contentDescription = "Repeated ${group.repeatCount} times"
                },
        ) { rows() }
    } else {
        Column(
            modifier = escaped.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) { rows() }
    }
}

/**
 * One plan line: an intensity-band chip, the step label, then its amount and target.
 * Dense mode moves amount and target to a second line under the label.
 */
@Composable
private fun PlanLine(
    row: PlanRow,
    mark: PlanMark?,
    dense: Boolean,
    column: PlanTargetColumn,
    onTapStep: ((UUID) -> Unit)?,
    modifier: Modifier,
) {
    // Tabular figures give every digit the same width, so amounts and targets line up from row to
    // row.
    val labelStyle = AppTheme.Typography.callout.copy(fontFeatureSettings = "tnum")
    val secondary = AppTheme.Palette.textSecondary

    // In dense mode the chip spans both text lines.
    val chipHeight = if (dense) {
        // Doubled so the chip spans both the label line and the amount · target line.
        AppTheme.Control.planChipHeight * 2
    } else {
        AppTheme.Control.planChipHeight
    }

    // Rows with an entry id report taps when a handler is given.
    val entryID = row.entryID
    // Only rows with an entry id are tappable, and only when a handler is given.
    val tapModifier = if (onTapStep != null && entryID != null) {
        Modifier.plainTap { onTapStep(entryID) }
    } else {
        Modifier
    }

    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = AppTheme.Control.planRowHeight)
            .then(tapModifier),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xsPlus),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (!dense) {
            Spacer(Modifier.width(AppTheme.Control.planGutter))
        }
        Row(
            modifier = Modifier
                .weight(1f)
                .padding(vertical = AppTheme.Spacing.xs),
            horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xsPlus),
            verticalAlignment = Alignment.Top,
        ) {
            BandChip(
                band = row.band,
                modifier = if (dense) {
                    Modifier
                } else {
                    // In the single-line layout the chip, label, amount and target share one
                    // baseline. In dense mode the chip sits at the top next to the column.
                    Modifier.alignByBaseline()
                },
                height = chipHeight,
                width = AppTheme.Control.planChipWidth,
                radius = AppTheme.Control.planChipRadius,
            )
            if (dense) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.tight),
                    horizontalAlignment = Alignment.Start,
                ) {
                    if (mark != null) {
                        AppText(
                            mark.count,
                            style = AppTheme.Typography.caption.copy(
                                fontWeight = FontWeight.ExtraBold,
                                fontFeatureSettings = "tnum",
                            ),
                        )
                    }
                    AppText(row.label, style = labelStyle.copy(fontWeight = FontWeight.SemiBold))
                    AppText("${row.amount} · ${row.target}", style = labelStyle, color = secondary)
                }
            } else {
                AppText(
                    text = row.label,
                    modifier = Modifier
                        .weight(1f)
                        .alignByBaseline(),
                    style = labelStyle,
                    color = if (row.isRest) {
                        AppTheme.Palette.inkMuted
                    } else {
                        AppTheme.Palette.ink
                    },
                )
                AppText(
                    text = row.amount,
                    modifier = Modifier
                        .widthIn(min = AppTheme.Control.planAmountMin)
                        .alignByBaseline(),
                    style = labelStyle.copy(textAlign = TextAlign.End),
                    color = secondary,
                )
                BasicText(
                    text = row.target,
                    modifier = Modifier
                        .targetColumn(column, row)
                        .trimLineLeading(labelStyle)
                        .alignByBaseline(),
                    style = labelStyle.copy(color = secondary, textAlign = TextAlign.End),
                    softWrap = false,
                    maxLines = 1,
                    // An over-long target shrinks to fit its single line.
                    autoSize = TextAutoSize.StepBased(
                        minFontSize = labelStyle.fontSize * 0.75f,
                        maxFontSize = labelStyle.fontSize,
                        stepSize = 0.25.sp,
                    ),
                )
            }
        }
    }
}

private fun Modifier.targetColumn(
    column: PlanTargetColumn,
    key: Any,
): Modifier {
    // Each target is laid out at a fixed width: the widest target reported by any row, but at
    // least planTargetMin and never wider than the row allows. With TextAlign.End, the targets
    // then share one right-aligned column.
    return this then Modifier.layout { measurable, constraints ->
        val natural = measurable.maxIntrinsicWidth(Int.MAX_VALUE)

        // The target may take at most half of what is left after the label's minimum.
        val fairShare = if (constraints.hasBoundedWidth) {
            (constraints.maxWidth - column.labelMin) / 2
        } else {
            // With unbounded width there is no share to split, so the target keeps its natural
            // single-line width.
            natural
        }
        // A target whose natural width is more than the fair share gets only the share; the
        // step-based autoSize then shrinks it down to 75% of the label size to fit. For example,
        // maxWidth 300 px and labelMin 10 px give a share of 145 px, so a 180 px target is laid
        // out at 145.
        val laidOut = minOf(natural, fairShare)
        // The reported width is the capped one, not the natural one. Otherwise one very long
        // target could push the shared column past every row's fair share.
        column.report(key, laidOut)
        val width = maxOf(
            laidOut,
            maxOf(
                column.width,
                AppTheme.Control.planTargetMin.roundToPx(),
            ),
        ).coerceAtMost(constraints.maxWidth)
        val placeable = measurable.measure(constraints.copy(minWidth = width, maxWidth = width))
        layout(placeable.width, placeable.height) {
            placeable.place(0, 0)
        }
    }
}

/** One group per non-empty block, built from the effort-adjusted template. */
private fun planGroups(
    template: WorkoutTemplate,
    pb5kSeconds: Int?,
    effort: EffortAdjustment,
    display: MetricDisplay,
): List<PlanGroup> {
    val effective = effort.apply(template, pb5kSeconds)
    return effective.blocks
        .filter { it.repeatCount > 0 && it.entries.isNotEmpty() }
        .mapIndexed { index, block ->
            val secondsEach = WorkoutEstimate.seconds(
                block,
                effective.restMode,
                pb5kSeconds,
            )
            PlanGroup(
                index,
                block.repeatCount,
                secondsEach?.let { LiveFormat.mmss(it) },
                block.entries.map { planRow(it, block, template.restMode, pb5kSeconds, display) },
            )
        }
}

private fun planRow(
    entry: BlockEntry,
    block: Block,
    restMode: RestMode,
    pb5kSeconds: Int?,
    display: MetricDisplay,
): PlanRow = when (entry) {
    is BlockEntry.Work -> {
        val target = entry.target
            ?.plannedString(pb5kSeconds, display)
            ?: "no target"
        PlanRow(
            entryID = entry.id,
            label = kindWord(block),
            amount = entry.duration.displayString,
            target = target,
            band = IntensityBand.band(
                entry.target,
                IntervalKind.Work,
                pb5kSeconds,
            ),
            isRest = false,
        )
    }
    is BlockEntry.Rest -> PlanRow(
        entryID = entry.id,
        label = "rest",
        amount = restAmount(entry.duration, restMode),
        target = "—",
        band = IntensityBand.Hatched,
        isRest = true,
    )
}

private fun kindWord(block: Block): String = when (block.role) {
    SegmentRole.Warmup -> "warm-up"
    SegmentRole.Cooldown -> "cool-down"
    SegmentRole.Main -> "work"
}

private fun restAmount(duration: Duration, restMode: RestMode): String {
    // An undefined rest mode ignores the stored duration entirely.
    return if (restMode == RestMode.Undefined) "until ready" else duration.displayString
}

/**
 * The groups to render under the row cap. With no cap, when everything is shown, or when the plan
 * fits, all groups are returned. Otherwise groups are kept until the cap is reached; a single-pass
 * group may be cut short with [PlanGroup.prefix], a repeat never is. At least one group is always kept.
 */
private fun shownGroups(
    groups: List<PlanGroup>,
    rowCap: Int?,
    showsEverything: Boolean,
): List<PlanGroup> {
    val total = groups.sumOf { it.rows.size }
    if (rowCap == null || showsEverything || total <= rowCap) {
        return groups
    }
    val kept = mutableListOf<PlanGroup>()
    var rows = 0
    for (group in groups) {
        if (rows >= rowCap) {
            break
        }
        // Example: with a cap of 14, a 6-row single group is kept and leaves a quota of 8. A
        // following 10-row repeat is not split, so only 6 rows show.
        val quota = rowCap - rows

        if (group.rows.size <= quota) {
            kept.add(group)
            rows += group.rows.size
        } else if (group.isRepeat) { // A repeat is never split.
            break
        } else {
            kept.add(group.prefix(quota))
            // After a prefix, rows equals rowCap exactly, so the next iteration stops.
            rows += quota
        }
    }
    // The list is empty only when the first group is a repeat longer than the cap. That repeat is
    // then returned whole, so more rows than rowCap are shown.
    return if (kept.isEmpty()) listOf(groups[0]) else kept
}

/** Total work steps in the plan, counting every repetition. */
private fun intervalCount(groups: List<PlanGroup>): Int {
    // This is computed over all groups, not just those shown. Rest rows are excluded. Example: 4
    // work and 4 rest rows repeated 3 times count as 12.
    return groups.sumOf { it.rows.count { g -> !g.isRest } * it.repeatCount }
}

/** A click without a visual indication. */
@Composable
private fun Modifier.plainTap(onClick: () -> Unit): Modifier {
    // The interaction source is remembered so recomposition does not replace it mid-gesture.
    val interactionSource = remember { MutableInteractionSource() }
    return this then Modifier.clickable(
        interactionSource = interactionSource,
        indication = null,
        onClick = onClick,
    )
}

/** Widens the content by [leading] and [trailing] while keeping the original width in layout. */
private fun Modifier.bleedHorizontally(
    leading: Dp,
    trailing: Dp,
): Modifier {
    // The content is measured up to leading + trailing wider, but only the original width is
    // claimed. It is shifted left by leading, so it spills past both edges without moving
    // siblings. For example, maxWidth 300 px, leading 4 px and trailing 12 px measure at up to 316
    // px and draw from -4 to 312.
    val wider = Modifier.layout { measurable, constraints ->
        val bleed = leading.roundToPx() + trailing.roundToPx()
        val relaxed = if (constraints.hasBoundedWidth) {
            constraints.copy(
                minWidth = constraints.minWidth,
                maxWidth = constraints.maxWidth + bleed,
            )
        } else {
            constraints
        }
        val measured = measurable.measure(relaxed)

        // Keep the measured height, but claim only the width without the bleed.
        val width = (measured.width - bleed).coerceAtLeast(0)
        layout(width, measured.height) {
            measured.place(-leading.roundToPx(), 0)
        }
    }
    return this then wider
}

/** Lets the content extend [escape] past the leading edge. */
private fun Modifier.escapeLeading(escape: Dp): Modifier {
    // This is the same trick with only a leading overhang: the extra reach goes to the content,
    // and placing it at -reach lets it extend past the start edge.
    val escaped = Modifier.layout { measurable, constraints ->
        val reach = escape.roundToPx()
        val relaxed = if (constraints.hasBoundedWidth) {
            constraints.copy(
                maxWidth = constraints.maxWidth + reach,
            )
        } else {
            constraints
        }
        val measured = measurable.measure(relaxed)
        val width = (measured.width - reach).coerceAtLeast(0)
        layout(width, measured.height) {
            measured.place(-reach, 0)
        }
    }
    return this then escaped
}

/** A plan group: the rows rendered together. A repeat set (more than one repeat)
 *  is tagged with [badge] on its first row. */
private data class PlanGroup(
    val id: Int,
    val repeatCount: Int,
    val total: String?,
    val rows: List<PlanRow>,
) {
    /**
     * A count of one, zero or less renders as a plain group without a badge.
     */
    val isRepeat: Boolean get() = repeatCount > 1
    /**
     * For example, repeatCount 4 gives "4×".
     */
    val badge: String get() = "${repeatCount}×"

    /** This group keeping only its first [n] rows. */
    fun prefix(n: Int): PlanGroup = copy(rows = rows.take(n))

    /** The count badge for row [index]: the first row of a repeat set, else none. */
    fun mark(index: Int): PlanMark? =
        if (isRepeat && index == 0) PlanMark(badge) else null
}

/** The plan's edge bleeds: the `escape` overhang and the `leading`/`trailing` edges. */
private class PlanBleeds(val escape: Dp, val leading: Dp, val trailing: Dp)

/**
 * The adaptive target column's reporting slots. [width] is the target-column width
 * passed down to the rows, [labelMin] the rest label's measured floor, and [report]
 * receives measurements.
 */
private class PlanTargetColumn(
    val width: Int,
    val labelMin: Int,
    val report: (Any, Int) -> Unit,
)
