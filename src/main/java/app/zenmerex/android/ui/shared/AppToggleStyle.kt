/*
 * Draws an on/off switch with an optional leading label and makes the whole row toggle when
 * tapped. AppToggle builds the tappable row and passes the checked flag to SwitchShape, which only
 * paints and animates the track color and knob position over 180 ms. The caller owns the state: a
 * tap calls onCheckedChange with the flipped value, and nothing moves until checked comes back
 * changed.
 */
package app.zenmerex.android.ui.shared

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset

@Composable
fun AppToggle(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    onColor: Color = AppTheme.Palette.go,
    enabled: Boolean = true,
    label: (@Composable RowScope.() -> Unit)? = null
) {
    // Remembered so the same source survives recomposition; with indication set to null, presses
    // draw no ripple and the sliding knob is the only feedback.
    val interaction = remember { MutableInteractionSource() }
    // The label and the switch share one toggle target at least the tap height tall, and disabling
    // dims the row through alpha rather than by changing colors.
    Row(
        modifier = modifier
            .toggleable(
                value = checked,
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                role = Role.Switch,
                onValueChange = onCheckedChange
            )
            .heightIn(min = AppTheme.ControlHeight.tap)
            .alpha(if (enabled) 1f else AppTheme.Control.disabledOpacity),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically
    ) {
        label?.invoke(this)
        // Row spacing puts an sm gap on each side of this spacer, so a labelled switch sits at
        // least two sm gaps plus xs from its label.
        if (label != null) Spacer(Modifier.defaultMinSize(minWidth = AppTheme.Spacing.xs))
        SwitchShape(isOn = checked, onColor = onColor)
    }
}

@Composable
private fun SwitchShape(
    isOn: Boolean,
    onColor: Color
) {
    val width = AppTheme.Control.switchWidth
    val height = AppTheme.Control.switchHeight
    val inset = AppTheme.Control.toggleInset
    val trackOff = AppTheme.Palette.textPrimary.copy(alpha = 0.22f)
    val trackOn = onColor
    // The knob fills the track height minus the inset at top and bottom, e.g. height 30 and inset
    // 2 give a 26 knob.
    val knobDiameter = height - inset * 2
    val trackColor by animateColorAsState(if (isOn) trackOn else trackOff, tween(180), label = "track")
    val progress by animateFloatAsState(if (isOn) 1f else 0f, tween(180), label = "knob")
    // Ending at inset plus travel leaves the same inset on the far side, e.g. width 50 and height
    // 30 give travel 20.
    val travel: Dp = width - height
    Box(
        modifier = Modifier
            .size(width, height)
            .clip(AppTheme.Shape.continuous(AppTheme.Radius.pill))
            .background(trackColor),
        contentAlignment = Alignment.TopStart
    ) {
        // Padding comes before the offset, so progress 0 rests the knob at the inset and progress
        // 1 moves it by the whole travel.
        Box(
            modifier = Modifier
                .padding(inset)
                // Slides the knob from the start to the end of the track as progress goes from 0 to 1.
                .offset { IntOffset((travel * progress).roundToPx(), 0) }
                .size(knobDiameter)
                .shadow(AppTheme.Spacing.hairline, CircleShape, clip = false, ambientColor = Color.Black.copy(alpha = 0.25f), spotColor = Color.Black.copy(alpha = 0.25f))
                .clip(CircleShape)
                .background(Color.White)
        )
    }
}
