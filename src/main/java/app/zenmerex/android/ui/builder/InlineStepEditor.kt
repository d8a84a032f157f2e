/*
 * Edits one block entry, a work or rest step, and reports every change as a whole new BlockEntry
 * through onEntryChange. It keeps no edit state of its own, so the caller must pass the returned
 * entry back in for the controls to update. InlineStepEditor reads the duration's kind and value
 * once, then composes the duration row, the slider when the duration is not Free, the target row
 * for Work, and the actions row. All edits go through small pure helpers that rebuild the entry
 * with the same id. Two custom layouts handle placement: one keeps the duration controls on one
 * line or wraps the stepper below, and one positions the landmark labels under the slider.
 */
package app.zenmerex.android.ui.builder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import app.zenmerex.android.domain.BlockEntry
import app.zenmerex.android.domain.Duration
import app.zenmerex.android.domain.StepDurationKind
import app.zenmerex.android.domain.StepGrain
import app.zenmerex.android.domain.StepTargetKind
import app.zenmerex.android.domain.Target
import app.zenmerex.android.domain.TargetGrain
import app.zenmerex.android.domain.displayString
import app.zenmerex.android.ui.shared.AdaptiveStack
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppMenuChip
import app.zenmerex.android.ui.shared.AppMenuChipSize
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppTheme.Spacing
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.ButtonSize
import app.zenmerex.android.ui.shared.ButtonVariant
import app.zenmerex.android.ui.shared.HairlineDivider
import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.SegmentPair
import app.zenmerex.android.ui.shared.StepperPair
import app.zenmerex.android.ui.shared.buttonLabelStyle
import app.zenmerex.android.ui.shared.needsStackedLayout
import com.composables.icons.lucide.ArrowDown
import com.composables.icons.lucide.ArrowUp
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Trash
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/**
 * The inline step editor: the duration row first (kind switch, "Measured by" menu, stepper), then a
 * slider with landmarks unless the duration is Free, then on Work a hairline and the target (kind
 * menu + current value + steppers; unauthorable targets say so without blocking other edits), and
 * finally the optional delete / move actions.
 */
@Composable
fun InlineStepEditor(
    entry: BlockEntry,
    onEntryChange: (BlockEntry) -> Unit,
    modifier: Modifier = Modifier,
    onDelete: (() -> Unit)? = null,
    onMoveUp: (() -> Unit)? = null,
    onMoveDown: (() -> Unit)? = null,
) {
    // target is null for a Rest entry, and value is null only when the duration is Open; both are
    // passed down so the children need not re-derive them.
    val isWork = entry is BlockEntry.Work
    val target = (entry as? BlockEntry.Work)?.target
    val kind = durationKind(entry.duration)
    val value = durationValue(entry.duration)
    Column(
        modifier.fillMaxWidth().padding(top = Spacing.xs, bottom = Spacing.sm),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The duration row is always shown, even for Free, because the menu is the only way to
        // switch a Free duration back to Time or Distance.
        DurationRow(entry, isWork, kind, value, onEntryChange)

        // Free has no number to slide, so neither the slider nor its landmarks appear.
        if (kind != StepDurationKind.Free) {
            SliderBlock(entry, kind, value, onEntryChange)
        }

        // Only Work entries carry a target, so Rest shows no divider or target row.
        if (entry is BlockEntry.Work) {
            HairlineDivider(
                color = AppTheme.Palette.separator,
                modifier = Modifier.padding(vertical = Spacing.sm),
            )
            TargetRow(entry, target, onEntryChange)
        }

        // With no callbacks at all, the row is left out entirely rather than drawn empty.
        if (onDelete != null || onMoveUp != null || onMoveDown != null) {
            ActionsRow(isWork, onDelete, onMoveUp, onMoveDown)
        }
    }
}

/** The kind switch, the "Measured by" menu and the duration stepper; stacked when the layout needs it. */
@Composable
private fun DurationRow(
    entry: BlockEntry,
    isWork: Boolean,
    kind: StepDurationKind,
    value: Int?,
    onEntryChange: (BlockEntry) -> Unit,
) {
    // The three controls are built as lambdas so the same pieces can feed either the stacked
    // layout or the one-line layout below.
    val kindSwitch: @Composable () -> Unit = {
        SegmentPair(
            a = true,
            b = false,
            label = { if (it) "Work" else "Rest" },
            selection = isWork,
            onSelectionChange = { work -> setWork(entry, work, onEntryChange) },
            accessibilityName = "Step kind",
        )
    }
    // Lists every duration kind; picking the current one is ignored by setDurationKind, so the
    // existing value is not reset.
    val measuredBy: @Composable () -> Unit = {
        AppMenuChip(
            options = StepDurationKind.entries,
            optionLabel = { it.label },
            selection = kind,
            onSelect = { setDurationKind(entry, it, onEntryChange) },
            accessibilityName = "Measured by",
            size = AppMenuChipSize.Compact,
        )
    }
    // Emits nothing for Free or a null value, which leaves the layout's trailing slot empty.
    val stepper: @Composable () -> Unit = {
        if (kind != StepDurationKind.Free && value != null) {
            // The label follows the kind, so Distance and Time steppers are announced differently.
            val dimension = if (kind == StepDurationKind.Time) "Duration" else "Distance"
            StepperPair(
                label = dimension,
                value = entry.duration.displayString,
                onDecrement = {
                    nudgeDuration(
                        entry,
                        -1,
                        kind,
                        value,
                        onEntryChange
                    )
                },
                onIncrement = { nudgeDuration(entry, 1, kind, value, onEntryChange) },
            )
        }
    }
    // Larger text densities get the stacking container; otherwise the custom layout decides per
    // width.
    if (LocalDensity.current.needsStackedLayout) {
        // The flexible spacer pushes the stepper to the trailing edge.
        AdaptiveStack(spacing = Spacing.xsPlus, modifier = Modifier.fillMaxWidth()) {
            kindSwitch()
            measuredBy()
            Spacer(Modifier.flexible())
            stepper()
        }
    } else {
        // Passes the three lambdas as separate slots so the layout can tell the leading pair from
        // the trailing stepper.
        OneLineWhereItFits(kindSwitch, measuredBy, stepper)
    }
}

/** Lays the kind switch and menu out on one line with the stepper trailing; the stepper wraps below when it doesn't fit. */
@Composable
private fun OneLineWhereItFits(
    kindSwitch: @Composable () -> Unit,
    measuredBy: @Composable () -> Unit,
    stepper: @Composable () -> Unit,
) {
    // Captured as Dp and converted to pixels inside measure, where a density is available.
    val gap = Spacing.xsPlus
    val lineGap = Spacing.sm
    Layout(
        contents = listOf(kindSwitch, measuredBy, stepper),
        modifier = Modifier.fillMaxWidth(),
        measurePolicy = remember {
            object : MultiContentMeasurePolicy {
                override fun MeasureScope.measure(
                    measurables: List<List<Measurable>>,
                    constraints: Constraints,
                ): MeasureResult {
                    // fillMaxWidth makes the incoming minWidth equal the full width; without
                    // loosening, each child would be stretched to that width.
                    val loose = constraints.copy(minWidth = 0, minHeight = 0)
                    // Slot 0 is the kind switch, 1 the menu and 2 the stepper; any slot may hold
                    // zero or several nodes.
                    val slots = measurables.map { slot -> slot.map { it.measure(loose) } }
                    // The switch and the menu are treated as one left-aligned group.
                    val lead = slots[0] + slots[1]
                    val trail = slots[2]
                    val gapPx = gap.roundToPx()
                    val lineGapPx = lineGap.roundToPx()
                    // The gaps fall between lead items only; for example, widths 100 and 80 with
                    // an 8 px gap give 188, and coerceAtLeast keeps an empty lead from adding a
                    // negative gap.
                    val leadWidth = lead.sumOf { it.width } + gapPx * (lead.size - 1).coerceAtLeast(0)
                    val trailWidth = trail.sumOf { it.width }
                    val leadHeight = lead.maxOfOrNull { it.height } ?: 0
                    val trailHeight = trail.maxOfOrNull { it.height } ?: 0
                    // An empty stepper slot adds no gap, so Free measures as just the lead group.
                    val naturalWidth = if (trail.isEmpty()) leadWidth else leadWidth + gapPx + trailWidth
                    // Under a bounded width the row takes all of it, which lets the stepper sit on
                    // the trailing edge.
                    val width = if (constraints.hasBoundedWidth) constraints.maxWidth else naturalWidth
                    // Example: on a 360 px row, a lead of 188 plus 8 plus a 150 px stepper is 346,
                    // which fits on one line; a 200 px stepper makes 396 and wraps.
                    val oneLine = naturalWidth <= width
                    // Wrapping stacks the two lines with lineGap between them; on one line the
                    // taller side sets the height.
                    val height =
                        if (oneLine) maxOf(leadHeight, trailHeight) else leadHeight + lineGapPx + trailHeight
                    // The reported height is clamped to the constraints, but the children are
                    // still placed using the unclamped values.
                    return layout(width, height.coerceIn(constraints.minHeight, constraints.maxHeight)) {
                        // On one line each lead item is centred against the full row height; when
                        // wrapped, against the lead line's own height.
                        val leadLine = if (oneLine) height else leadHeight
                        var x = 0
                        lead.forEach { placeable ->
                            placeable.placeRelative(x, (leadLine - placeable.height) / 2)
                            x += placeable.width + gapPx
                        }
                        // When wrapped, the stepper starts below the lead line and the line gap.
                        val trailTop = if (oneLine) 0 else leadHeight + lineGapPx
                        val trailLine = if (oneLine) height else trailHeight
                        // The trail is right-aligned by starting at width minus its total width;
                        // its items are placed with no gap between them.
                        var trailX = width - trailWidth
                        trail.forEach { placeable ->
                            placeable.placeRelative(trailX, trailTop + (trailLine - placeable.height) / 2)
                            trailX += placeable.width
                        }
                    }
                }
            }
        },
    )
}

/**
 * Maps the stepped value onto a slider position and back, then shows landmark labels under the
 * track; the caller never reaches here for Free.
 */
@Composable
private fun SliderBlock(
    entry: BlockEntry,
    kind: StepDurationKind,
    value: Int?,
    onEntryChange: (BlockEntry) -> Unit,
) {
    // Work and Rest can have different ranges and grains in StepGrain, so every conversion passes
    // this flag.
    val isWork = entry is BlockEntry.Work
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = Spacing.lg),
        verticalArrangement = Arrangement.spacedBy(Spacing.xs),
        horizontalAlignment = Alignment.Start,
    ) {
        // The slider is badged with the dimension and the current pretty value.
        AppSlider(
            position = value?.let { StepGrain.position(it.toDouble(), kind, isWork) } ?: 0.0,
            onPositionChange = { position ->
                val snapped = StepGrain.snap(StepGrain.value(position, kind, isWork), kind)
                    .coerceAtLeast(StepGrain.range(kind, isWork).start.toInt())
                if (value == null || snapped != value) { // skip writes that change nothing
                    // write keeps the entry's type, id and target, and replaces only the duration.
                    write(entry, durationOf(kind, snapped), onEntryChange)
                }
            },
            label = if (kind == StepDurationKind.Time) "Duration" else "Distance",
            value = entry.duration.displayString,
        )
        // Rendered below the slider with the same kind and flag, so the labels line up with the
        // slider's own positions.
        Landmarks(kind, isWork)
    }
}

/**
 * The landmark labels under the slider: each label is centred over its landmark's thumb position and
 * kept inside the track. Hidden when the layout stacks.
 */
@Composable
private fun Landmarks(kind: StepDurationKind, isWork: Boolean) {
    // When stacked, the function returns before emitting any layout, so nothing takes space under
    // the slider.
    val stacked = LocalDensity.current.needsStackedLayout
    if (stacked) return
    // Each landmark supplies a label and an at position that is fed to landmarkCentre.
    val landmarks = StepGrain.landmarks(kind, isWork)
    val thumbDiameter = AppTheme.Control.sliderThumb
    // Used as the minimum distance of a label's centre from either edge of the track.
    val inset = Spacing.lg
    Layout(
        content = {
            landmarks.forEach { landmark ->
                AppText(
                    text = landmark.label,
                    style = AppTheme.Typography.caption2.copy(fontFeatureSettings = "tnum"),
                    color = AppTheme.Palette.textTertiary,
                )
            }
        },
        modifier =
        Modifier
            .fillMaxWidth()
            .height(AppTheme.ControlHeight.sm / 2)
            .semantics { },
        // Placement needs each label's measured width.
        measurePolicy = remember(landmarks, thumbDiameter) {
            // Keyed on landmarks and thumb size so the policy is rebuilt when either one changes.
            object : MeasurePolicy {
                override fun MeasureScope.measure(
                    measurables: List<Measurable>,
                    constraints: Constraints,
                ): MeasureResult {
                    // The layout spans the full offered width because of fillMaxWidth, matching
                    // the slider above it.
                    val width = constraints.maxWidth
                    val thumbPx = thumbDiameter.roundToPx()
                    val insetPx = inset.roundToPx()
                    // Loose constraints let each label keep its natural width, which placement
                    // needs.
                    val placeables = measurables.map { it.measure(constraints.copy(minWidth = 0, minHeight = 0)) }
                    // A single row, as tall as the tallest label; an empty list gives 0 before
                    // clamping.
                    val height = placeables.maxOfOrNull { it.height } ?: 0
                    return layout(width, height.coerceIn(constraints.minHeight, constraints.maxHeight)) {
                        // The index lines up with landmarks because the content emits exactly one
                        // AppText per landmark, in the same order.
                        placeables.forEachIndexed { index, placeable ->
                            val centre = landmarkCentre(landmarks[index].at, width, thumbPx, insetPx)
                            // Example: a 40 px label centred at 10 starts at -10 and is clamped to
                            // 0; coerceAtLeast keeps the upper bound valid when a label is wider
                            // than the row.
                            val x = (centre - placeable.width / 2)
                                .coerceIn(0, (width - placeable.width).coerceAtLeast(0))
                            placeable.placeRelative(x, 0)
                        }
                    }
                }
            }
        },
    )
}

/** The thumb centre for [position] on a track [width] wide, kept at least [margin] from either edge. */
internal fun landmarkCentre(position: Double, width: Int, thumb: Int, margin: Int): Int {
    // The thumb centre travels from thumb/2 to width - thumb/2; for example, width 300, thumb 20
    // and position 0.5 give 10 + 280 × 0.5 = 150. Position 0 gives 10, which a 16 px margin raises
    // to 16. The width must be at least twice the margin, or coerceIn gets an empty range and
    // throws.
    val centre = thumb / 2.0 + (width - thumb).toDouble() * position
    return centre.coerceIn(margin.toDouble(), (width - margin).toDouble()).roundToInt()
}

/**
 * Shows the target kind menu, the current value and steppers, or a notice in place of all of them
 * for a target this editor cannot author.
 */
@Composable
private fun TargetRow(
    entry: BlockEntry,
    target: Target?,
    onEntryChange: (BlockEntry) -> Unit,
) {
    // The notice replaces the menu too, so such a target is left untouched here while the duration
    // can still be edited.
    if (StepTargetKind.isUnauthorable(target)) {
        AppText(
            "This step’s heart-rate target is set on the web. Editing it here isn’t supported yet — your other changes still save.",
            style = AppTheme.Typography.caption,
            color = AppTheme.Palette.textSecondary,
        )
        return
    }
    // A null target is passed through as well, so a Work step without a target still gets a kind
    // for the menu.
    val kind = StepTargetKind.of(target)
    AdaptiveStack(spacing = Spacing.xsPlus, modifier = Modifier.fillMaxWidth()) {
        AppMenuChip(
            options = StepTargetKind.entries,
            optionLabel = { it.label },
            selection = kind,
            onSelect = { setTargetKind(entry, it, onEntryChange) },
            accessibilityName = "Target",
            size = AppMenuChipSize.Compact,
        )
        // Pushes the value and steppers to the trailing edge, as in the stacked duration row.
        Spacer(Modifier.flexible())
        // No value line when the target has no value label; the steppers carry the a11y labels.
        TargetGrain.valueLabel(target)?.let { valueText ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(Spacing.xsPlus),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Tabular figures keep every digit the same width, so the value does not jiggle
                // while it is being stepped.
                val upcoming = AppTheme.Typography.footnote.copy(
                    fontWeight = FontWeight.SemiBold,
                    fontFeatureSettings = "tnum",
                )
                // The minimum width keeps the steppers from shifting as the value text changes
                // length.
                AppText(
                    valueText,
                    Modifier.defaultMinSize(minWidth = AppTheme.Control.dialValueSlot),
                    style = upcoming, maxLines = 1,
                    textAlign = TextAlign.End,
                    minScale = 0.7f,
                )
                // Both steppers route through nudgeTarget, which leaves the duration as it is.
                StepperPair(
                    label = kind.label,
                    value = valueText,
                    onDecrement = {
                        nudgeTarget(
                            entry,
                            -1,
                            onEntryChange
                        )
                    },
                    onIncrement = { nudgeTarget(entry, 1, onEntryChange) },
                )
            }
        }
    }
}

/** The editor's duration kind for [duration]. */
fun durationKind(duration: Duration): StepDurationKind = when (duration) {
    is Duration.Time -> StepDurationKind.Time
    is Duration.Distance -> StepDurationKind.Distance
    // Open is matched as an object rather than with is; the when has no else, so every Duration
    // case is covered here.
    Duration.Open -> StepDurationKind.Free
}

/** The stepped value of [duration] (seconds or meters), or null when it is open. */
fun durationValue(duration: Duration): Int? = when (duration) {
    is Duration.Time -> duration.seconds
    is Duration.Distance -> duration.meters
    // Only Open has no number, which the callers use to hide the slider and stepper.
    Duration.Open -> null
}

/**
 * Builds a Duration from a kind and a number; for Free the value is ignored.
 */
private fun durationOf(kind: StepDurationKind, value: Int): Duration = when (kind) {
    StepDurationKind.Time -> Duration.Time(value)
    StepDurationKind.Distance -> Duration.Distance(value)
    StepDurationKind.Free -> Duration.Open
}

// The editor's writes — each a pure entry → entry, routed out via onEntryChange.

private fun setWork(entry: BlockEntry, workOn: Boolean, out: (BlockEntry) -> Unit) {
    // Choosing the current kind does nothing. Rest to Work keeps the id, starts with a null target
    // and passes the duration through StepGrain.fittedToWork; Work to Rest keeps the duration and
    // drops the target.
    val isWork = entry is BlockEntry.Work
    if (workOn == isWork) return
    out(
        if (workOn) {
            BlockEntry.Work(entry.id, null, StepGrain.fittedToWork(entry.duration))
        } else {
            BlockEntry.Rest(entry.id, entry.duration)
        },
    )
}

/**
 * Re-selecting the current kind returns early, so the existing value is kept.
 */
private fun setDurationKind(entry: BlockEntry, kind: StepDurationKind, out: (BlockEntry) -> Unit) {
    if (kind == durationKind(entry.duration)) return
    // Switching kinds starts from a fixed default of 60 seconds or 500 meters rather than
    // converting the old value.
    val next = when (kind) {
        StepDurationKind.Time -> Duration.Time(60)
        StepDurationKind.Distance -> Duration.Distance(500)
        StepDurationKind.Free -> Duration.Open
    }
    write(entry, next, out)
}

private fun setTargetKind(entry: BlockEntry, kind: StepTargetKind, out: (BlockEntry) -> Unit) {
    // A Rest entry has no target, so the call is ignored for it.
    val work = entry as? BlockEntry.Work ?: return
    // The old target is handed to TargetGrain.seed along with the new kind.
    out(BlockEntry.Work(work.id, TargetGrain.seed(kind, work.target), work.duration))
}

private fun nudgeDuration(
    entry: BlockEntry,
    direction: Int,
    kind: StepDurationKind,
    value: Int,
    out: (BlockEntry) -> Unit,
) {
    // direction is -1 or 1 from the steppers, and the current value is passed so the nudge starts
    // from what is shown.
    write(entry, durationOf(kind, StepGrain.nudge(value, direction, kind, entry is BlockEntry.Work)), out)
}

private fun nudgeTarget(entry: BlockEntry, direction: Int, out: (BlockEntry) -> Unit) {
    // Like setTargetKind, only a Work entry can be nudged; the id and duration are carried over
    // unchanged.
    val work = entry as? BlockEntry.Work ?: return
    out(BlockEntry.Work(work.id, TargetGrain.nudge(work.target, direction), work.duration))
}

/**
 * The shared path for every duration edit: the when covers Work and Rest with no else, and each
 * branch keeps the entry's own fields apart from the duration.
 */
private fun write(entry: BlockEntry, duration: Duration, out: (BlockEntry) -> Unit) {
    out(
        when (entry) {
            is BlockEntry.Work -> BlockEntry.Work(entry.id, entry.target, duration)
            is BlockEntry.Rest -> BlockEntry.Rest(entry.id, duration)
        },
    )
}

@Composable
private fun ActionsRow(
    isWork: Boolean,
    onDelete: (() -> Unit)?,
    onMoveUp: (() -> Unit)?,
    onMoveDown: (() -> Unit)?,
) {
    // The delete button leads the row and the move buttons trail it.
    Row(
        Modifier.fillMaxWidth().padding(top = Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
    ) {
        // No delete callback means no delete button, and no empty gap is left for it either.
        onDelete?.let {
            AppButton(onClick = it, variant = ButtonVariant.Danger, size = ButtonSize.Small) {
                AppIcon(
                    Lucide.Trash,
                    null,
                    font = AppTheme.Typography.footnote,
                )
                Spacer(Modifier.width(Spacing.micro))
                // The label names the step kind so it reads clearly next to other steps.
                AppText(if (isWork) "Delete work" else "Delete rest", style = buttonLabelStyle)
            }
        }
        // The weighted spacer keeps the move buttons at the end even when there is no delete
        // button.
        Spacer(Modifier.weight(1f))
        // Both move buttons appear as soon as either callback exists; the one without a callback
        // is shown disabled, and its click does nothing.
        if (onMoveUp != null || onMoveDown != null) {
            // The buttons stay visible but disabled when a move isn't available.
            val whichStep = if (isWork) "work" else "rest"
            // The icons carry no description, so the button's own semantics gives the spoken name.
            AppButton(
                onClick = { onMoveUp?.invoke() },
                size = ButtonSize.Small,
                enabled = onMoveUp != null,
                modifier = Modifier.semantics { contentDescription = "Move $whichStep up" },
            ) { AppIcon(Lucide.ArrowUp, null, font = AppTheme.Typography.footnote) }
            AppButton(
                onClick = { onMoveDown?.invoke() },
                size = ButtonSize.Small,
                enabled = onMoveDown != null,
                modifier = Modifier.semantics { contentDescription = "Move $whichStep down" },
            ) { AppIcon(Lucide.ArrowDown, null, font = AppTheme.Typography.footnote) }
        }
    }
}
