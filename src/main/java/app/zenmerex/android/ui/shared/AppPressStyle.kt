package app.zenmerex.android.ui.shared

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import app.zenmerex.android.ui.shared.AppTheme.Control

/**
 * Apply the app-wide tap conventions to a clickable element: the press
 * feedback chosen by [press] (see [appPressHighlight]) is shown while the
 * element is held down and enabled, and [onClick] runs on click.
 *
 * The element's indication is discarded (null) so the system ripple paints
 * nothing of its own.
 */
@Composable
fun Modifier.appPress(
    press: AppPress = AppPress.Row,
    enabled: Boolean = true,
    role: Role? = Role.Button,
    onClickLabel: String? = null,
    onClick: () -> Unit,
): Modifier {
    // Remembered so the same source feeds both clickable and the pressed state across
    // recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    val down by interactionSource.collectIsPressedAsState()
    // A disabled element never shows press feedback, even if the source still reports a press.
    return appPressHighlight(press = press, down = down && enabled)
        .clickable(
            interactionSource = interactionSource,
            indication = null,
            enabled = enabled,
            role = role,
            onClickLabel = onClickLabel,
            onClick = onClick,
        )
}

/**
 * Apply the down-press feedback for [press] while [down], animated with a
 * shared tween: [AppPress.Row]/[AppPress.Tile] (and the quiet
 * [AppPress.Quiet]) get a colour depth shift; [AppPress.Tile] and
 * [AppPress.Glyph] shrink; [AppPress.Glyph] and [AppPress.Cell] fade;
 * [AppPress.Row] also drops down slightly. [AppPress.Fold] gets no feedback.
 */
@Composable
fun Modifier.appPressHighlight(
    down: Boolean,
    press: AppPress = AppPress.Tile,
): Modifier {
    // The depth shift depends on the active brightness mode.
    val isDarkMode = LocalIsDark.current
    // Dark mode lightens (positive depth) and light mode darkens (negated depth).
    val depth = if (down) when (press) {
        AppPress.Row, AppPress.Quiet -> if (isDarkMode) Control.pressRowDepthDark else -Control.pressRowDepth
        AppPress.Tile -> if (isDarkMode) Control.pressTileDepthDark else -Control.pressTileDepth
        // Each when lists every AppPress, so adding a value fails to compile until its feedback is
        // chosen.
        AppPress.Cell, AppPress.Glyph, AppPress.Fold -> 0f
    } else 0f
    val scale = if (down) when (press) {
        AppPress.Tile -> Control.pressScale
        AppPress.Glyph -> Control.pressGlyphScale // press-down shrinks…
        AppPress.Row, AppPress.Quiet, AppPress.Cell, AppPress.Fold -> 1f // …no shrink
    } else 1f
    val fade = if (down) when (press) {
        AppPress.Cell -> Control.pressCellFade // grid cell fades
        AppPress.Glyph -> Control.pressGlyphFade // glyph fades, keeping its tint
        AppPress.Row, AppPress.Quiet, AppPress.Tile, AppPress.Fold -> 1f
    } else 1f
    // A pressed row drops down slightly, applied as a plain translation.
    val drop = if (down && press == AppPress.Row) Control.pressMenuDrop.value else 0f

    // Shared tween so depth, scale, fade and drop move in lockstep on a single curve.
    val feedbackSpec = tween<Float>(
        durationMillis = (Control.pressSeconds * 1000).toInt(),
    )
    // Duration is seconds converted to whole milliseconds, truncated: 0.125 s becomes 125 ms.
    val animatedDepth by animateFloatAsState(
        targetValue = depth, animationSpec = feedbackSpec, label = "press-depth",
    )
    val scaleValue by animateFloatAsState(
        targetValue = scale, animationSpec = feedbackSpec, label = "press-scale",
    )
    val alphaValue by animateFloatAsState(
        targetValue = fade, animationSpec = feedbackSpec, label = "press-fade",
    )
    val dropPx by animateFloatAsState(
        targetValue = drop, animationSpec = feedbackSpec, label = "press-drop",
    )
    // dropPx is in dp; multiplying by density gives pixels, e.g. 2 dp at density 3 moves 6 px.
    val withFeedback = graphicsLayer {
        scaleX = scaleValue
        scaleY = scaleValue
        alpha = alphaValue
        // Row: slide down by the drop distance.
        translationY = dropPx * density
    }
    return withFeedback.drawWithContent {
        // A RGB-only color-matrix offset: each channel shifts by depth*255
        // (positive depth lightens, toward white; negative darkens, toward
        // black). The alpha row has no offset, so an opaque source stays
        // opaque.
        if (animatedDepth == 0f) {
            // Uses the animated depth, so the filtered layer stays until the release animation
            // settles at zero.
            drawContent()
            return@drawWithContent
        }
        // The matrix offset works on a 0–255 channel scale: depth 0.05 shifts each RGB channel by
        // 12.75.
        val channelShift = animatedDepth * 255f
        val depthMatrix = ColorMatrix(
            floatArrayOf(
                1f, 0f, 0f, 0f, channelShift,
                0f, 1f, 0f, 0f, channelShift,
                0f, 0f, 1f, 0f, channelShift,
                0f, 0f, 0f, 1f, 0f,
            ),
        )
        val layerCanvas = this.drawContext.canvas
        // The layer covers only the element's own size; content drawn outside it is clipped while
        // filtered.
        val layerBounds = Rect(0f, 0f, size.width, size.height)
        val layerPaint = Paint().apply { colorFilter = ColorFilter.colorMatrix(depthMatrix) }
        // The filter applies once to everything drawn before the matching restore.
        layerCanvas.saveLayer(layerBounds, layerPaint)
        drawContent()
        layerCanvas.restore()
    }
}
