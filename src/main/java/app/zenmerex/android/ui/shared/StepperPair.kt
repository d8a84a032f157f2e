package app.zenmerex.android.ui.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Minus
import com.composables.icons.lucide.Plus

import kotlin.math.max
import kotlin.math.min

/**
 * Paired ± stepper — two adjoining buttons joined into one grouped,
 * corner-clipped unit by a hairline separator.
 *
 *     ┌─────────┬─────────┐
 *     │    −    │    +    │
 *     └─────────┴─────────┘
 *
 * • ONE shared size ([StepperGeometry], font-scale-aware) so it never drifts
 *   by screen; glyphs are capped via the shared density recipe.
 * • Auto-disables at [range] bounds (the bound half is dimmed and ignores the tap).
 */
@Composable
fun StepperPair(
    value: Int,
    range: IntRange,
    label: String,
    onValueChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Clamping is done here, not by the caller. With range 1..5 and value 5, canIncrement is false
    // and the plus half dims. With value 3, decrement sends 2. Each tap moves by exactly one.
    StepperPair(
        label = label,
        value = value.toString(),
        canDecrement = value > range.first,
        canIncrement = value < range.last,
        onDecrement = { onValueChange(max(range.first, value - 1)) },
        onIncrement = { onValueChange(min(range.last, value + 1)) },
        modifier = modifier,
    )
}

@Composable
fun StepperPair(
    label: String,
    value: String,
    canDecrement: Boolean = true,
    canIncrement: Boolean = true,
    onDecrement: () -> Unit,
    onIncrement: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    // Recomputed from fontScale each composition. NudgeButton uses the same recipe, so a lone cell
    // matches one half of the pair.
    val box = StepperGeometry.scaledBox(density.fontScale)
    val clip = AppTheme.Shape.continuous(AppTheme.Radius.md)
    // Clip comes before background and border so both follow the continuous corner shape.
    Row(
        modifier = modifier
            .height(StepperGeometry.height(box))
            .clip(clip)
            .background(AppTheme.Palette.card)
            .border(AppTheme.Spacing.hairline, AppTheme.Palette.separator, clip)
            // The adjacent halves read as ONE adjustable unit to TalkBack:
            // collapse them so the swipe gestures target the whole stepper,
            // then offer increase/decrease as custom actions.
            .clearAndSetSemantics {
                // The label is the node's name and the value is its state, so TalkBack reads the
                // label and then the current value.
                contentDescription = label
                stateDescription = value
                customActions = listOf(
                    CustomAccessibilityAction("Increase") {
                        // The action reports whether it ran, so at a bound TalkBack hears a failed
                        // action rather than a silent no-op. Both actions stay listed even when
                        // one is unavailable.
                        if (canIncrement) onIncrement()
                        canIncrement
                    },
                    CustomAccessibilityAction("Decrease") {
                        if (canDecrement) onDecrement()
                        canDecrement
                    },
                )
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Both halves get the same minimum width, so minus and plus stay symmetric around the
        // hairline.
        StepperHalf(Lucide.Minus, canDecrement, StepperGeometry.width(box), onDecrement)
        VerticalHairline()
        StepperHalf(Lucide.Plus, canIncrement, StepperGeometry.width(box), onIncrement)
    }
}

/** One half of the pair, framed by the shared ripple. */
@Composable
private fun StepperHalf(
    glyph: ImageVector,
    enabled: Boolean,
    minWidth: Dp,
    onClick: () -> Unit,
) {
    // The half may grow past minWidth but never shrinks below it. Its height is the fixed row
    // height set by StepperGeometry.height.
    Box(
        modifier = Modifier
            .fillMaxHeight()
            .widthIn(min = minWidth)
            .alpha(if (enabled) 1f else AppTheme.Control.disabledOpacity)
            .clickable(
                interactionSource = null,
                // Text-primary ink at the pressed state.
                indication = ripple(color = AppTheme.Palette.textPrimary),
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        StepperGlyph(glyph)
    }
}

/** The divider BETWEEN the halves (the unit's outer border paints the rim). */
@Composable
private fun VerticalHairline() {
    Box(
        modifier = Modifier
            .fillMaxHeight()
            .width(AppTheme.Spacing.hairline)
            .background(AppTheme.Palette.separator),
    )
}

/**
 * A lone ±1 cell. Structurally ONE HALF of the canonical [StepperPair]
 * (icon-only, no value well): the SAME size, chrome, ripple and capped-glyph
 * recipe. Icon-only, so its accessibility name is derived from the glyph
 * ("Decrease" for minus, otherwise "Increase").
 */
@Composable
fun NudgeButton(
    glyph: ImageVector,
    onClick: () -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    val box = StepperGeometry.scaledBox(density.fontScale)
    val clip = AppTheme.Shape.continuous(AppTheme.Radius.md)
    // Alpha comes before clip, background and border, so the whole lone button dims when disabled.
    // In the pair, only the disabled half dims and the shared card and rim stay at full opacity.
    Box(
        modifier = modifier
            .size(StepperGeometry.width(box), StepperGeometry.height(box))
            .alpha(if (enabled) 1f else AppTheme.Control.disabledOpacity)
            .clip(clip)
            .background(AppTheme.Palette.card)
            .border(AppTheme.Spacing.hairline, AppTheme.Palette.separator, clip)
            .clickable(
                interactionSource = null,
                // Text-primary ink at the pressed state.
                indication = ripple(color = AppTheme.Palette.textPrimary),
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            // A lone button carries no text, so name it for TalkBack.
            .clearAndSetSemantics {
                // The name comes from comparing the glyph with Lucide.Minus. Any other glyph, not
                // only Plus, is announced as "Increase".
                contentDescription = if (glyph == Lucide.Minus) "Decrease" else "Increase"
            },
        contentAlignment = Alignment.Center,
    ) {
        StepperGlyph(glyph)
    }
}

/**
 * The stepper GLYPH recipe — text-primary, density-capped, bold. Shared by
 * [StepperHalf] and [NudgeButton] so the pair and the lone nudge cannot drift.
 */
@Composable
private fun StepperGlyph(glyph: ImageVector) {
    // Only the glyph sees the capped density. The surrounding box is still sized from the uncapped
    // fontScale, so at large font scales the cell grows while the icon stays at its cap.
    CompositionLocalProvider(
        LocalDensity provides StepperGeometry.cappedDensity,
    ) {
        AppIcon(
            glyph,
            contentDescription = null,
            tint = AppTheme.Palette.textPrimary,
            font = AppTheme.Typography.footnote.copy(fontWeight = FontWeight.Bold),
        )
    }
}

/**
 * A labelled `−  value  +` row with no chrome of its own: the label leads in
 * the secondary tone, a flexible gap follows, then the value between two
 * [NudgeButton]s. The whole row acts as one adjustable node for accessibility.
 */
@Composable
fun DialRow(
    label: String,
    value: String,
    onDown: () -> Unit,
    onUp: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            // Drive TalkBack as ONE adjustable control: collapse the
            // label/−/value/+ children so swipes hit the whole row, then
            // offer increase/decrease as custom actions on the collapsed node.
            .clearAndSetSemantics {
                contentDescription = label
                stateDescription = value
                customActions = listOf(
                    CustomAccessibilityAction("Increase") { onUp(); true },
                    CustomAccessibilityAction("Decrease") { onDown(); true },
                )
            },
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Label first, in the secondary tone at the tracked metric-label style.
        AppText(
            label,
            style = AppTheme.Typography.metricLabel.copy(
                letterSpacing = AppTheme.Control.dataTracking.sp,
            ),
            color = AppTheme.Palette.textSecondary,
        )
        // The weighted spacer pushes the −/value/+ cluster to the trailing edge. Its minimum width
        // keeps a gap when the label is long.
        Spacer(Modifier.weight(1f).widthIn(min = AppTheme.Spacing.sm))

        Row(
            horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            NudgeButton(glyph = Lucide.Minus, onClick = onDown)
            // The VALUE — a minimum-width slot so a magnitude change
            // doesn't reflow the row.
            AppText(
                value,
                style = AppTheme.Typography.metricValue,
                textAlign = TextAlign.Center,
                modifier = Modifier.widthIn(min = AppTheme.Control.dialValueSlot),
            )
            NudgeButton(glyph = Lucide.Plus, onClick = onUp)
        }
    }
}
