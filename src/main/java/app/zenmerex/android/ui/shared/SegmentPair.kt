package app.zenmerex.android.ui.shared

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import kotlinx.coroutines.launch

/**
 * A capsule segmented control: all options sit in one track, the selected option is
 * highlighted by a pill, and switching animates that pill sliding to the newly chosen option.
 * This form takes exactly two options.
 */
@Composable
fun <Value> SegmentPair(
    a: Value,
    b: Value,
    label: (Value) -> String,
    selection: Value,
    onSelectionChange: (Value) -> Unit,
    accessibilityName: String,
    modifier: Modifier = Modifier,
    size: SegmentSize = SegmentSize.Compact
) = SegmentPair(
    options = listOf(a, b), label = label, selection = selection,
    onSelectionChange = onSelectionChange, accessibilityName = accessibilityName,
    modifier = modifier, size = size
)

/** N-option form. `size` picks track height, type and inset: [SegmentSize.Compact] = small
 *  height with footnote type; [SegmentSize.Mini] = small pill with subheadline type and tight
 *  inset; [SegmentSize.Regular] = medium height with subheadline type. */
@Composable
fun <Value> SegmentPair(
    options: List<Value>,
    label: (Value) -> String,
    selection: Value,
    onSelectionChange: (Value) -> Unit,
    accessibilityName: String,
    modifier: Modifier = Modifier,
    size: SegmentSize = SegmentSize.Compact
) {
    val fontScale = LocalDensity.current.fontScale
    // Track height scales with the font scale.
    val h = when (size) {
        SegmentSize.Compact, SegmentSize.Mini -> AppTheme.ControlHeight.sm * fontScale
        SegmentSize.Regular -> AppTheme.ControlHeight.md * fontScale
    }
    val typeBase = when (size) {                                      // per-size type
        SegmentSize.Compact -> AppTheme.Typography.footnote
        SegmentSize.Mini, SegmentSize.Regular -> AppTheme.Typography.subheadline
    }
    val optionStyle = typeBase.copy(fontWeight = FontWeight.SemiBold)
    // Option labels may wrap when the density calls for a stacked layout.
    val stacked = LocalDensity.current.needsStackedLayout
    // A 50 percent radius on each corner keeps the track a capsule at any height.
    val track = RoundedCornerShape(50)
    val trackHeight = when (size) {
        SegmentSize.Mini -> AppTheme.Control.segMiniHeight * fontScale
        SegmentSize.Compact, SegmentSize.Regular -> StepperGeometry.height(h)
    }
    // Mini uses the tight spacing as inset; other sizes use the segment inset.
    val inset = if (size == SegmentSize.Mini) AppTheme.Spacing.tight else AppTheme.Control.segInset

    // Each option publishes its (x, width) via onPlaced; the pill animates to the
    // selected option's region, snapping into place on the first measurement.
    val originsWidths = remember(options.size) { mutableStateListOf<Pair<Float, Float>>().apply { repeat(options.size) { add(0f to 0f) } } }
    // A selection missing from options gives -1 from indexOf; clamping to 0 parks the pill on the
    // first option instead of failing.
    val selectedIdx = options.indexOf(selection).coerceAtLeast(0)
    // The fallback covers an index the list has not yet been sized for, giving a zero-width target
    // so nothing is drawn.
    val target = originsWidths.getOrNull(selectedIdx) ?: (0f to 0f)
    val animX = remember { Animatable(0f) }
    val animW = remember { Animatable(0f) }
    LaunchedEffect(target) {
        // Zero width means the pill has never been measured, so it jumps straight to the first
        // real target instead of sliding in from the left edge.
        if (animW.value == 0f) { animX.snapTo(target.first); animW.snapTo(target.second) }
        else {
            // The duration is given in seconds; for example, 0.25 becomes 250 ms.
            val spec = tween<Float>(durationMillis = (AppTheme.Control.segPillSeconds * 1000).toInt())
            // The x animation runs in a child coroutine so both values move together; a new target
            // restarts the effect and cancels both.
            launch { animX.animateTo(target.first, spec) }; animW.animateTo(target.second, spec)
        }
    }
    // These values are read during composition, so each animation frame recomposes and the draw
    // block picks up the new position.
    val pillX = animX.value; val pillW = animW.value
    val pillColor = AppTheme.Palette.textPrimary

    // Mini pads outward vertically so the control reaches the tap height.
    val pad = if (size == SegmentSize.Mini) {
        // Outer padding, the inset on both sides and the track together reach the tap height. For
        // example, tap 44, track 28 and inset 4 give (16 - 8) / 2 = 4 on each side.
        val shortfall = AppTheme.ControlHeight.tap - trackHeight
        // Clamped so a track already at least the tap height gets no negative padding.
        val each = ((shortfall - 2 * inset) / 2).coerceAtLeast(0.dp)
        Modifier.padding(vertical = each)
    } else Modifier
    Box(
        modifier
            .then(pad)
            .clip(track)
            .background(AppTheme.Palette.surfaceRaised)
            .border(AppTheme.Spacing.hairline, AppTheme.Palette.cardBorder, track)
            .padding(inset)
            .clearAndSetSemantics {
                // Read as one control; activating it cycles to the next option.
                contentDescription = accessibilityName
                // The selected option's label is read as the state of the single merged control.
                stateDescription = label(selection)
                role = Role.Button
                onClick {
                    val idx = options.indexOf(selection)
                    // When the selection is not among the options, the action reports itself as
                    // unhandled and the selection stays the same.
                    if (idx < 0) return@onClick false
                    // Wraps past the end; with three options, index 2 advances to index 0.
                    onSelectionChange(options[(idx + 1) % options.size])
                    true
                }
            }
    ) {
        Row(
            Modifier.height(trackHeight)
                .drawBehind {
                    // Nothing is drawn until a width is known, which avoids a sliver at x = 0
                    // before layout.
                    if (pillW > 0f) drawRoundRect(
                        pillColor,
                        topLeft = Offset(pillX, 0f),
                        size = Size(pillW, this.size.height),
                        cornerRadius = CornerRadius(this.size.height / 2f)
                    )
                }
        ) {
            // A cell tap reports its option even when it is already selected.
            options.forEachIndexed { i, opt ->
                SegmentCell(
                    text = label(opt), isOn = opt == selection, style = optionStyle,
                    wraps = stacked,
                    horizontalPadding = if (size == SegmentSize.Mini) AppTheme.Spacing.sm else AppTheme.Spacing.smPlus,
                    onClick = { onSelectionChange(opt) },
                    modifier = Modifier.onPlaced { bc ->
                        val at = bc.positionInParent(); val w = bc.size.width.toFloat()
                        // State is written only on a real change, since every write recomposes and
                        // re-places the row and would otherwise feed back endlessly.
                        if (originsWidths.getOrNull(i) != (at.x to w)) originsWidths[i] = (at.x to w)
                    }
                )
            }
        }
    }
}

/** Binary toggle variant: ink fill = selected, card fill = unselected. */
@Composable
fun SegmentToggle(
    label: String,
    isOn: Boolean,
    onToggle: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    accessibilityName: String? = null
) {
    val fontScale = LocalDensity.current.fontScale
    // Small control height, scaled with the font scale; the label always stays on one line.
    val h = AppTheme.ControlHeight.sm * fontScale
    val toggleShape = AppTheme.Shape.continuous(AppTheme.Radius.md)
    Box(
        modifier
            .height(StepperGeometry.height(h))
            .clip(toggleShape)
            .background(if (isOn) AppTheme.Palette.textPrimary else AppTheme.Palette.card)
            // separator, not the card border
            .border(AppTheme.Spacing.hairline, AppTheme.Palette.separator, toggleShape)
            .clickable(
                interactionSource = null,
                indication = ripple(color = AppTheme.Palette.textPrimary),
                role = Role.Button,
                onClick = { onToggle(!isOn) }
            )
            // selectable segment: description plus selected state
            .semantics(mergeDescendants = false) {
                // Falls back to the visible label when no separate name is given.
                contentDescription = accessibilityName ?: label
                selected = isOn
            }
            // inner horizontal inset
            .padding(horizontal = AppTheme.Spacing.sm),
        Alignment.Center
    ) {
        AppText(
            label,
            style = AppTheme.Typography.footnote.copy(fontWeight = FontWeight.SemiBold),
            color = if (isOn) AppTheme.Palette.onInk else AppTheme.Palette.textSecondary,
            maxLines = 1,
        )
    }
}

/** One option cell; its placement is reported so the pill can move to it. */
@Composable
private fun SegmentCell(
    text: String, isOn: Boolean, style: TextStyle, wraps: Boolean,
    horizontalPadding: Dp,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The cell owns the tap over its full height.
    Box(
        modifier
            .fillMaxHeight()
            .clip(RoundedCornerShape(50))
            .clickable(
                interactionSource = null,
                indication = ripple(color = AppTheme.Palette.textPrimary),
                role = Role.Button,
                onClick = onClick
            )
            .padding(horizontal = horizontalPadding),
        Alignment.Center
    ) {
        AppText(
            text,
            style = style,
            color = if (isOn) AppTheme.Palette.onInk else AppTheme.Palette.textSecondary,
            // Wraps only in the stacked layout; otherwise one line.
            maxLines = if (wraps) Int.MAX_VALUE else 1,
            softWrap = wraps,
        )
    }
}
