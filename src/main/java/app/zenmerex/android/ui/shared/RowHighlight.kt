package app.zenmerex.android.ui.shared

import android.graphics.BlurMaskFilter
import android.graphics.Paint
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Active-row affordance. When [on], a solid [ink] bar of the theme's rule width is drawn over the
 * row's leading edge and a faint theme-ink wash is drawn behind the row. It no-ops when [on] == false,
 * so callers can pass their predicate directly.
 *
 * [bleed] shifts the bar to the left of the row and widens the wash by that amount on both sides.
 *
 * [wash] gates the faint ink fill. It defaults on; pass false to keep only the leading-edge bar.
 */
@Composable
fun Modifier.appRowHighlight(
    on: Boolean,
    ink: Color = AppTheme.Palette.ink,
    bleed: Dp = 0.dp,
    wash: Boolean = true,
): Modifier {
    if (!on) return this
    val washColour = AppTheme.Palette.ink.copy(alpha = AppTheme.Control.rowHighlightWash)
    val rule = AppTheme.Control.rowHighlightRule
    // The draw lambdas are remembered on what they capture, so the `drawBehind`/`drawWithContent`
    // Modifier instances are stable across recompositions.
    val washDraw: DrawScope.() -> Unit = remember(wash, bleed, washColour) {
        {
            // The wash runs `bleed` past both edges. For example, with a bleed of 8 and a width of
            // 300 px it spans from -8 to 308.
            if (wash) drawRect(
                color = washColour,
                topLeft = Offset(-bleed.toPx(), 0f),
                size = Size(size.width + bleed.toPx() * 2, size.height),
            )
        }
    }
    val ruleDraw: ContentDrawScope.() -> Unit = remember(ink, bleed, rule) {
        {
            drawContent()
            // Drawing after the content puts the bar over the row's children rather than under
            // them.
            drawRect(
                color = ink,
                topLeft = Offset(-bleed.toPx(), 0f),
                size = Size(rule.toPx(), size.height),
            )
        }
    }
    return this
        .drawBehind(washDraw)
        .drawWithContent(ruleDraw)
}

/** A lit halo for a Go CTA: a shadow in the Go colour whose opacity depends on dark mode.
 * A no-op when not [enabled]. */
@Composable
fun Modifier.appGoGlow(enabled: Boolean, shape: Shape): Modifier {
    if (!enabled) return this
    val glow =
        AppTheme.Palette.go.copy(
            alpha =
                if (LocalIsDark.current) AppTheme.Elevation.goOpacityDark
                else AppTheme.Elevation.goOpacityLight,
        )
    return iosShadow(glow, AppTheme.Elevation.goRadius, AppTheme.Elevation.goY, shape)
}

/**
 * Cast shadow drawn in `drawBehind` at the node's own bounds: the [shape]'s outline, blurred by a
 * mask filter derived from [radius] and offset down by [y].
 *
 * `y` is positive-down. [outsideOnly] clips the draw to outside the shape so a translucent fill
 * still casts while the surface stays clean.
 */
fun Modifier.iosShadow(color: Color, radius: Dp, y: Dp, shape: Shape, outsideOnly: Boolean = false): Modifier =
    this.drawBehind {
        val outline = shape.createOutline(size, layoutDirection, this)
        val path = Path().apply { addOutline(outline) }
        if (outsideOnly) {
            // This outer save lets the final restore remove the clip. The inner save and restore
            // only undo the translate.
            drawContext.canvas.nativeCanvas.save()
            drawContext.canvas.clipPath(path, ClipOp.Difference)
        }
        // Convert the sigma to BlurMaskFilter's radius (sigma = 0.57735 × radius + 0.5).
        val sigma = radius.toPx() * IOS_SHADOW_SIGMA
        // For example, a radius of 10 px gives sigma 8.3 and a blur of (8.3 - 0.5) / 0.57735 ≈
        // 13.5 px. The 0.5 floor keeps the radius positive, which BlurMaskFilter requires.
        val blurPx = ((sigma - 0.5f) / 0.57735f).coerceAtLeast(0.5f)
        drawContext.canvas.nativeCanvas.run {
            save()
            // The clip is set before this shift, so it stays on the unshifted shape while only the
            // shadow moves down.
            translate(0f, y.toPx())
            drawPath(path.asAndroidPath(), Paint().apply {
                isAntiAlias = true
                this.color = color.toArgb()
                maskFilter = BlurMaskFilter(blurPx, BlurMaskFilter.Blur.NORMAL)
            })
            restore()
        }
        if (outsideOnly) drawContext.canvas.nativeCanvas.restore()
    }

// Scale from the shadow radius to the blur sigma.
private const val IOS_SHADOW_SIGMA = 0.83f
