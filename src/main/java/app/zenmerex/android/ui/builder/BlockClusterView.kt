/*
 * Renders one workout block as a rounded, bordered panel. It holds a header, the block's step rows
 * and, for main blocks, an add row. Every edit is reported upward as a new Block built with copy
 * and passed to onBlockChange; nothing here mutates the block in place. Which step is expanded is
 * owned by the caller: it passes openEntry down and learns of changes through onToggleEntry, so
 * adding, deleting and opening a step all pair that call with onBlockChange. Step rows are keyed
 * by entry id and wrapped in animatesPlacement, so their remembered slide state follows the step
 * rather than its position when the list changes.
 */
package app.zenmerex.android.ui.builder

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.round
import androidx.compose.ui.unit.dp

import app.zenmerex.android.domain.Block
import app.zenmerex.android.domain.BlockEntry
import app.zenmerex.android.domain.Duration
import app.zenmerex.android.domain.LiveFormat
import app.zenmerex.android.domain.MetricDisplay
import app.zenmerex.android.domain.RestMode
import app.zenmerex.android.domain.SegmentRole
import app.zenmerex.android.domain.WorkoutEstimate
import app.zenmerex.android.ui.shared.AdaptiveStack
import app.zenmerex.android.ui.shared.AppInsertionRow
import app.zenmerex.android.ui.shared.AppDropdownMenu
import app.zenmerex.android.ui.shared.AppPress
import app.zenmerex.android.ui.shared.appPress
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.HairlineDivider
import app.zenmerex.android.ui.shared.needsStackedLayout
import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.RepeatBadge
import app.zenmerex.android.ui.shared.repeatBracketEnd
import app.zenmerex.android.ui.shared.repeatBracketStart
import app.zenmerex.android.ui.shared.StepperPair
import app.zenmerex.android.ui.shared.LocalInk
import app.zenmerex.android.ui.shared.LocalIsDark
import app.zenmerex.android.ui.shared.AppText

import com.composables.icons.lucide.ArrowDown
import com.composables.icons.lucide.ArrowUp
import com.composables.icons.lucide.CopyPlus
import com.composables.icons.lucide.Ellipsis
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Repeat
import com.composables.icons.lucide.Sunrise
import com.composables.icons.lucide.Sunset
import com.composables.icons.lucide.Trash

import java.util.UUID

import kotlinx.coroutines.launch

/**
 * One block rendered as a single rounded container: a header (segment or
 * repeat), the block's steps, and for main blocks an "Add to group" row
 * inside the shell. Repeated main blocks may draw a leading rail that is
 * bracketed by the header and the last step.
 */
@Composable
fun BlockClusterView(
    block: Block,
    onBlockChange: (Block) -> Unit,
    pb5kSeconds: Int?,
    onToggleEntry: (UUID) -> Unit,
    onDeleteBlock: () -> Unit,
    onDuplicate: () -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    modifier: Modifier = Modifier,
    restMode: RestMode = RestMode.Timed,
    openEntry: UUID? = null,
    display: MetricDisplay = MetricDisplay.Power,
    canMoveUp: Boolean = true,
    canMoveDown: Boolean = true,
) {
    // Any role other than Main counts as a segment. Segments get the simpler header, no add row
    // and no per-step move callbacks.
    val isSegment = block.role != SegmentRole.Main
    // A repeat needs both a main role and a repeatCount of at least 2. A main block with count 1
    // shows its role label and the "Repeat" action instead of the badge and stepper.
    val isRepeat = !isSegment && block.repeatCount > 1
    val shape = AppTheme.Shape.continuous(AppTheme.Radius.panel)
    // The leading rail is drawn only for repeated groups, and only when the
    // layout isn't stacked.
    val drawsSpine = if (isRepeat) !LocalDensity.current.needsStackedLayout else false
    // Steps next to the rail sit in the rail's gutter; otherwise they align
    // with the header's leading inset.
    val stepIndent = if (drawsSpine) AppTheme.Control.planGutter else AppTheme.Spacing.md
    // panelLift comes before clip, so the lift outline it draws below the panel's bounds is not
    // cut off by the panel's own clip. Background and border then use the same shape as the clip.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .panelLift(shape)
            .clip(shape)
            .background(AppTheme.Palette.surface)
            .border(AppTheme.Spacing.hairline, AppTheme.Palette.containerBorder, shape)
            .padding(vertical = AppTheme.Spacing.sm),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro),
    ) {
        if (isSegment) {
            SegmentHeader(
                block, restMode, pb5kSeconds, onDeleteBlock, onDuplicate,
                onMoveUp, onMoveDown, canMoveUp, canMoveDown,
                Modifier.padding(horizontal = AppTheme.Spacing.md),
            )
        } else {
            RepeatHeader(
                block, onBlockChange, isRepeat, drawsSpine,
                restMode, pb5kSeconds, onDeleteBlock, onDuplicate,
                onMoveUp, onMoveDown, canMoveUp, canMoveDown,
            )
        }

        Column(modifier = Modifier.fillMaxWidth()) {
            // Each row is keyed by entry id, not by index. Reordering steps then moves each row's
            // remembered state, including its animatesPlacement offset, along with the step. The
            // captured index is the step's position in this composition, and every callback below
            // edits the block as it was when composed.
            block.entries.forEachIndexed { index, entry ->
                key(entry.id) {
                    val isFirst = index == 0
                    // With a single step, index 0 is both first and last. That lone row gets no
                    // top divider and, when the rail is drawn, also closes the bracket.
                    val isLast = index == block.entries.size - 1
                    val rowOpen = openEntry == entry.id
                    // The callbacks rebuild the whole block and hand it to onBlockChange. The row
                    // never holds its own copy of the entry list.
                    StepRow(
                        entry = entry,
                        isFirst = isFirst,
                        isOpen = rowOpen,
                        // The last step closes the rail's bracket.
                        isLastRepeated = drawsSpine && isLast,
                        indent = stepIndent,
                        pb5kSeconds = pb5kSeconds,
                        display = display,
                        onToggle = { onToggleEntry(entry.id) },
                        onEntryChange = { changed ->
                            val updated = block.entries.toMutableList()
                            updated[index] = changed
                            onBlockChange(block.copy(entries = updated))
                        },
                        onDelete = {
                            // Toggle the step closed first; removing the last
                            // step deletes the whole block.
                            onToggleEntry(entry.id)
                            if (block.entries.size <= 1) {
                                // The check is size <= 1, so deleting the only remaining step
                                // removes the block through onDeleteBlock rather than leaving an
                                // empty block.
                                onDeleteBlock()
                            } else {
                                // Removal matches by id rather than by index, so the step is found
                                // even if indices shifted since composition.
                                onBlockChange(
                                    block.copy(
                                        entries = block.entries.filter { it.id != entry.id },
                                    ),
                                )
                            }
                        },
                        onMoveUp = if (!isSegment && index != 0) {
                            { onBlockChange(swapping(block, index, index - 1)) }
                        } else {
                            // No move-up callback is passed for segment steps or for the first
                            // step. Example: with steps [A, B, C], only B and C get a move-up, and
                            // B's swaps indices 1 and 0 to give [B, A, C].
                            null
                        },
                        onMoveDown = if (!isSegment && index != block.entries.size - 1) {
                            { onBlockChange(swapping(block, index, index + 1)) }
                        } else {
                            // Symmetrically, segments and the last step get no move-down callback;
                            // with three steps only indices 0 and 1 can move down.
                            null
                        },
                        modifier = Modifier.animatesPlacement(),
                    )
                }
            }
        }

        // Only main blocks can grow from here. Segments have a fixed step list in this view.
        if (!isSegment) {
            // The new step is appended at the end. onBlockChange runs before onToggleEntry, so the
            // caller has the step in its block by the time it is asked to open it.
            AddStepRow(
                onAdd = { choice ->
                    val new = if (choice == AddChoice.Rest) {
                        // A rest step defaults to Duration.Time(30).
                        BlockEntry.Rest(
                            id = UUID.randomUUID(),
                            duration = Duration.Time(30),
                        )
                    } else {
                        // A new work step starts with no target and a Distance(250) duration.
                        BlockEntry.Work(
                            id = UUID.randomUUID(),
                            target = null,
                            duration = Duration.Distance(250),
                        )
                    }
                    onBlockChange(block.copy(entries = block.entries + new))
                    // Open the new step for filling.
                    onToggleEntry(new.id)
                },
                modifier = Modifier.padding(
                    start = stepIndent,
                    end = AppTheme.Spacing.md,
                    top = AppTheme.Spacing.xs,
                ),
                title = "Add to group",
            )
        }
    }
}

/** Light-mode lift: the shell's outline drawn behind it in a faint ink,
 *  offset downwards. Dark mode draws nothing. */
private fun Modifier.panelLift(shape: Shape): Modifier = composed {
    // In dark mode the receiver is returned unchanged, so no draw modifier is added at all.
    if (LocalIsDark.current) this
    else {
        // The tint is read during composition, inside composed, so the theme lookup happens once
        // per composition rather than on each draw.
        val tint = AppTheme.Palette.ink.copy(alpha = AppTheme.Elevation.surfaceOpacity)
        drawBehind {
            // The offset is converted to pixels inside the draw scope, using that scope's density.
            val y = AppTheme.Elevation.surfaceY.toPx()
            val outline = shape.createOutline(size, layoutDirection, this)
            // The canvas is shifted down, the outline is drawn, and the shift is undone in
            // finally. The content drawn after drawBehind therefore stays at its own place, even
            // if drawing the outline throws.
            drawContext.transform.translate(0f, y)
            try { drawOutline(outline, tint) } finally { drawContext.transform.translate(0f, -y) }
        }
    }
}

/** Animates a row to its new place when the list above it changes, so a moved,
 *  added or removed step or block slides instead of jumping. */
internal fun Modifier.animatesPlacement(): Modifier = composed {
    // The scope is tied to this modifier's composition, so running slide animations are cancelled
    // when the row leaves composition.
    val scope = rememberCoroutineScope()
    // target holds the row's latest layout position in its parent. It is state read inside the
    // offset lambda, so each new position reported by onPlaced re-runs placement.
    var target by remember { mutableStateOf(IntOffset.Zero) }
    // The Animatable stays null until the first placement, when it is created already at the
    // current position, so a newly shown row does not slide in from the origin.
    var motion by remember { mutableStateOf<Animatable<IntOffset, AnimationVector2D>?>(null) }
    // The offset lambda returns the animated position minus the real one. Example: a row laid out
    // at y 0 moves to y 120. target becomes (0, 120) while the animation value is still (0, 0), so
    // the row is drawn 120 px up at its old spot. The offset then shrinks to zero as the spring
    // carries the value to 120.
    this
        .onPlaced { target = it.positionInParent().round() }
        .offset {
            // The first placement only seeds the animation; later ones slide from where it was.
            val anim = motion ?: Animatable(target, IntOffset.VectorConverter).also { motion = it }
            // A new animation starts only when the layout target actually differs from the one
            // already being animated to. Repeated placement passes at the same position therefore
            // do not restart the spring. A new animateTo on the same Animatable cancels the
            // running one and continues from its current value.
            if (anim.targetValue != target) {
                scope.launch { anim.animateTo(target, spring(stiffness = Spring.StiffnessMediumLow)) }
            }
            anim.value - target
        }
}

/**
 * Returns a copy with the two entries exchanged. The caller must pass valid indices; callers here
 * only pass adjacent indices already checked against 0 and the last index. Example: [A, B, C] with
 * a = 1 and b = 0 gives [B, A, C].
 */
private fun swapping(block: Block, a: Int, b: Int): Block {
    val updated = block.entries.toMutableList()
    val tmp = updated[a]
    updated[a] = updated[b]
    updated[b] = tmp
    return block.copy(entries = updated)
}

/** The block's duration as m:ss, or null when it can't be estimated. */
private fun durationLabel(block: Block, restMode: RestMode, pb5kSeconds: Int?): String? {
    // Both headers call this. When the estimate is null, they omit the "· m:ss" text entirely
    // instead of showing a placeholder.
    val seconds = WorkoutEstimate.seconds(block, restMode, pb5kSeconds)
    return if (seconds != null) LiveFormat.mmss(seconds) else null
}

/** One step row: a whole-width tap toggles the inline editor; an open row
 *  gets a wash and hairlines at both ends, closed rows after the first are
 *  separated by a hairline. */
@Composable
private fun StepRow(
    entry: BlockEntry,
    isFirst: Boolean,
    isOpen: Boolean,
    isLastRepeated: Boolean,
    indent: Dp,
    pb5kSeconds: Int?,
    display: MetricDisplay,
    onToggle: () -> Unit,
    onEntryChange: (BlockEntry) -> Unit,
    onDelete: () -> Unit,
    onMoveUp: (() -> Unit)?,
    onMoveDown: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // A Box lets the hairlines overlay the row edges without taking layout space, and the open
    // wash spans the full width regardless of the indent.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(
                if (isOpen) AppTheme.Palette.textPrimary.copy(alpha = AppTheme.Control.openStepWash)
                else Color.Transparent,
            )
            .repeatBracketEnd(isLastRepeated),
    ) {
        // The top padding for an open row is applied before the horizontal insets. The indent
        // shifts the summary and the editor together.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                // An open row gets a little air above it.
                .padding(top = if (isOpen) AppTheme.Spacing.xs else 0.dp)
                .padding(start = indent, end = AppTheme.Spacing.md),
        ) {
            // Only the summary row is tappable. Taps inside an open editor below it do not
            // collapse the row.
            Box(modifier = Modifier.fillMaxWidth().appPress(AppPress.Fold, onClick = onToggle)) {
                EntryRowView(
                    entry = entry,
                    pb5kSeconds = pb5kSeconds,
                    display = display,
                    isOpen = isOpen,
                    modifier = Modifier.padding(vertical = AppTheme.Spacing.tight),
                )
            }

            // The editor is composed only while the row is open. Anything it remembers is
            // discarded when the row closes.
            if (isOpen) {
                InlineStepEditor(
                    entry = entry,
                    onEntryChange = onEntryChange,
                    onDelete = onDelete,
                    onMoveUp = onMoveUp,
                    onMoveDown = onMoveDown,
                )
            }
        }

        // An open row is framed by full-width separator lines at top and bottom. A closed row gets
        // at most one indented hairline at its top, and only when it is not the first row.
        if (isOpen) {
            HairlineDivider(color = AppTheme.Palette.separator, modifier = Modifier.align(Alignment.TopStart))
            HairlineDivider(color = AppTheme.Palette.separator, modifier = Modifier.align(Alignment.BottomStart))
        } else if (!isFirst) {
            // Divider between sibling steps.
            HairlineDivider(
                color = AppTheme.Palette.hairline,
                modifier = Modifier.align(Alignment.TopStart).padding(start = indent),
            )
        }
    }
}

/** Header of a warm-up / cool-down segment: icon, label, duration and the
 *  overflow menu. */
@Composable
private fun SegmentHeader(
    block: Block,
    restMode: RestMode,
    pb5kSeconds: Int?,
    onDeleteBlock: () -> Unit,
    onDuplicate: () -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    canMoveUp: Boolean,
    canMoveDown: Boolean,
    modifier: Modifier,
) {
    // Descendants that read LocalInk pick up the secondary text colour within this header.
    CompositionLocalProvider(LocalInk provides AppTheme.Palette.textSecondary) {
        AdaptiveStack(
            spacing = AppTheme.Spacing.xs,
            modifier = modifier.fillMaxWidth(),
        ) {
            AdaptiveStack(spacing = AppTheme.Spacing.xs) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Warmup shows the sunrise icon; any other segment role shows the sunset icon.
                    AppIcon(
                        if (block.role == SegmentRole.Warmup) Lucide.Sunrise else Lucide.Sunset,
                        null,
                        tint = AppTheme.Palette.textSecondary,
                    )
                    AppText(
                        text = block.role.label.uppercase(),
                        style = AppTheme.Typography.sectionLabel,
                        color = AppTheme.Palette.inkFaint,
                        softWrap = false,
                    )
                }
                // The duration appears only when durationLabel returns a value. The tnum feature
                // keeps digit widths equal, so the text does not jitter as the value changes.
                durationLabel(block, restMode, pb5kSeconds)?.let {
                    AppText(
                        text = "· $it",
                        style = AppTheme.Typography.caption.copy(
                            fontFeatureSettings = "tnum",
                        ),
                        color = AppTheme.Palette.textSecondary,
                        softWrap = false,
                    )
                }
            }
            // The spacer sits between the label group and the menu, so the ellipsis ends up after
            // all the header text.
            Spacer(modifier = Modifier.flexible())
            BlockMenu(
                block, isSegment = true, onDeleteBlock, onDuplicate,
                onMoveUp, onMoveDown, canMoveUp, canMoveDown,
            )
        }
    }
}

/** Header of a main block: repeat badge and label, duration, then either the
 *  repeat-count stepper or the "Repeat" verb, and the overflow menu.
 *  `drawsSpine` makes the badge open the leading rail's bracket. */
@Composable
private fun RepeatHeader(
    block: Block,
    onBlockChange: (Block) -> Unit,
    isRepeat: Boolean,
    drawsSpine: Boolean,
    restMode: RestMode,
    pb5kSeconds: Int?,
    onDeleteBlock: () -> Unit,
    onDuplicate: () -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    canMoveUp: Boolean,
    canMoveDown: Boolean,
) {
    // The Box holds the header at full width, aligned to its top start.
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        CompositionLocalProvider(LocalInk provides AppTheme.Palette.textSecondary) {
            AdaptiveStack(
                spacing = AppTheme.Spacing.xs,
                modifier = Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = AppTheme.ControlHeight.md)
                    .padding(
                        horizontal = AppTheme.Spacing.md,
                        vertical = AppTheme.Spacing.micro,
                    ),
            ) {
                AdaptiveStack(spacing = AppTheme.Spacing.xs) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The badge appears only for repeats. With drawsSpine it also opens the
                        // rail bracket that the last step's repeatBracketEnd closes.
                        if (isRepeat) {
                            RepeatBadge(
                                count = block.repeatCount,
                                modifier = Modifier.repeatBracketStart(drawsSpine),
                            )
                        }
                        // A repeat shows "REPEAT" next to the badge, while a single main block
                        // shows its own role label.
                        AppText(
                            text = (if (isRepeat) "Repeat" else block.role.label).uppercase(),
                            style = AppTheme.Typography.sectionLabel,
                            color = AppTheme.Palette.inkFaint,
                            softWrap = false,
                        )
                    }
                    durationLabel(block, restMode, pb5kSeconds)?.let {
                        AppText(
                            text = "· $it",
                            style = AppTheme.Typography.caption.copy(
                                fontFeatureSettings = "tnum",
                            ),
                            color = AppTheme.Palette.textSecondary,
                            softWrap = false,
                        )
                    }
                }
                Spacer(modifier = Modifier.flexible())
                if (isRepeat) {
                    // The stepper keeps the count within 1 to 50. Stepping from 2 down to 1 makes
                    // isRepeat false on the next composition. The header then swaps the badge and
                    // stepper for the "Repeat" action, and the rail is no longer drawn.
                    StepperPair(
                        value = block.repeatCount,
                        range = 1..50,
                        label = "Repeats",
                        onValueChange = { onBlockChange(block.copy(repeatCount = it)) },
                    )
                } else {
                    // Turning a single block into a repeat starts at two rounds.
                    RepeatVerb(onRepeat = { onBlockChange(block.copy(repeatCount = 2)) })
                }
                // The menu is built as a main-block menu, so it includes duplicate and the move
                // actions.
                BlockMenu(
                    block, isSegment = false, onDeleteBlock, onDuplicate,
                    onMoveUp, onMoveDown, canMoveUp, canMoveDown,
                )
            }
        }
    }
}

/** The "Repeat" insertion row that turns a block into a repeated group. */
@Composable
private fun RepeatVerb(onRepeat: () -> Unit) {
    // The row is made clickable as a button and given its own content description, so the whole
    // row responds to taps and announces the action to accessibility services.
    AppInsertionRow(
        text = "Repeat",
        icon = Lucide.Repeat,
        inline = true,
        modifier = Modifier
            .clickable(role = Role.Button, onClick = onRepeat)
            .semantics {
                contentDescription = "Repeat this block"
            },
    )
}

/** Overflow menu behind an ellipsis. Segments only get the removal action;
 *  main blocks also get duplicate and move up/down. */
@Composable
private fun BlockMenu(
    block: Block,
    isSegment: Boolean,
    onDeleteBlock: () -> Unit,
    onDuplicate: () -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    canMoveUp: Boolean,
    canMoveDown: Boolean,
) {
    // The open state is local to each menu instance; each block's ellipsis controls only its own
    // dropdown.
    var expanded by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        Box(
            modifier = Modifier
                .width(AppTheme.ControlHeight.sm)
                .height(AppTheme.ControlHeight.tap)
                .clickable(role = Role.Button) { expanded = true }
                .semantics {
                    // The segment description uses the role label, so each segment's button is
                    // announced by its own name.
                    contentDescription =
                        if (isSegment) "${block.role.label} options" else "Block options"
                },
            contentAlignment = Alignment.Center,
        ) {
            AppIcon(
                Lucide.Ellipsis,
                null,
                tint = AppTheme.Palette.textSecondary,
            )
        }
        AppDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            if (!isSegment) {
                // Each action first sets expanded to false and then runs its callback, so the menu
                // is already closing when the block list changes.
                MenuRow("Duplicate", Lucide.CopyPlus) { expanded = false; onDuplicate() }
                MenuRow("Move up", Lucide.ArrowUp, enabled = canMoveUp) {
                    expanded = false; onMoveUp()
                }
                MenuRow("Move down", Lucide.ArrowDown, enabled = canMoveDown) {
                    expanded = false; onMoveDown()
                }
            }
            // Every menu ends with the destructive action. A segment's wording names its role as
            // "Remove …", while main blocks read "Delete".
            MenuRow(
                title = if (isSegment) "Remove ${block.role.label}" else "Delete",
                icon = Lucide.Trash,
                destructive = true,
            ) { expanded = false; onDeleteBlock() }
        }
    }
}

/** Menu row: icon and label in one ink — tertiary when disabled, error
 *  when destructive, primary otherwise. */
@Composable
private fun MenuRow(
    title: String,
    icon: ImageVector,
    destructive: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Disabled takes precedence, so a disabled destructive row would show the tertiary colour
    // rather than the error colour.
    val ink = when {
        !enabled -> AppTheme.Palette.textTertiary
        destructive -> AppTheme.Palette.error
        else -> AppTheme.Palette.textPrimary
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.sm),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppIcon(icon, null, tint = ink)
        AppText(title, color = ink)
    }
}
