/*
 * Draws the app's stroked glyphs and two small animated loading indicators in Compose. AppIcon
 * resolves a colour and a GlyphGeometry, sizes a box to it, then paints each glyph path in the
 * geometry's scaled coordinate space. The two chevron helpers route through AppIcon with their
 * semantics cleared, and one of them rotates it. LoadingRows fades a column of skeleton bars in
 * and out, and Spinner steps a bright spoke around an eight-spoke wheel.
 */
package app.zenmerex.android.ui.shared

import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import com.composables.icons.lucide.ChevronRight
import com.composables.icons.lucide.Lucide

/**
 * Semantic glyph.
 *
 * An outline glyph sized to a text style and stroked at a weight derived from the style and
 * [ink]. Without a [tint] it takes the ambient ink colour.
 *
 * A filled glyph fills its paths as well, and its knockout paths are cleared out of it rather
 * than painted.
 */
@Composable
fun AppIcon(
    vector: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = Color.Unspecified,
    font: TextStyle = AppTheme.Typography.body,
    filled: Boolean = false,
    ink: Float = AppTheme.Control.glyphInk,
) {
    // Color.Unspecified is the "no tint" sentinel, so any explicit colour, even a transparent one,
    // overrides the ambient LocalInk.
    val colour = tint.takeIf { it != Color.Unspecified } ?: LocalInk.current
    val density = LocalDensity.current
    // The geometry is rebuilt only when one of these four keys changes. Density is a key because
    // the box size and scale depend on the text size converted to pixels.
    val geometry = remember(vector, font, ink, density) {
        GlyphGeometry.of(vector, font, ink, density)
    }

    var g = modifier
    // The image role and description are added only when a description is given. A null
    // description adds no semantics of its own here.
    if (contentDescription != null) {
        g = g.semantics {
            this.contentDescription = contentDescription
            role = Role.Image
        }
    }
    // The size is applied before the offscreen layer, so the layer, and with it any Clear
    // blending, is bounded by the glyph box.
    g = g.size(geometry.boxWidth, geometry.boxHeight)
    if (filled) {
        // An offscreen layer, so the clear blend of knocked-out paths erases only this glyph.
        g = g.graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
    }

    Box(
        modifier = g.drawBehind {
            // Paths are in the glyph's own units: move to its origin and scale them up.
            withTransform({
                translate(geometry.originX, geometry.originY)
                scale(geometry.scale, geometry.scale, Offset.Zero)
            }) {
                // The first pass paints the glyph; the second clears the knocked-out paths from it.
                for (pass in 0 until 2) {
                    for (glyph in geometry.paths) {
                        val knockedOut = filled && glyph.knockout
                        // Non-knockout paths draw only in pass 0 and knockout paths only in pass
                        // 1. When filled is false, knockedOut is always false, so pass 1 draws
                        // nothing. Because the clears run last, a knockout path also erases paint
                        // from paths listed after it.
                        if (knockedOut != (pass == 1)) continue
                        if (filled && !knockedOut) {
                            drawPath(glyph.path, colour, style = Fill)
                        }

                        // The stroke width is given in glyph units because it is drawn inside the
                        // scale transform. Knockout paths are stroked as well as filled-cleared,
                        // so the erased area includes the stroke's outline width.
                        drawPath(glyph.path, colour, style = Stroke(
                            geometry.strokeUnits,
                            join = glyph.join,
                            cap = glyph.cap,
                        ), blendMode = if (knockedOut) BlendMode.Clear else DrawScope.DefaultBlendMode)
                    }
                }
            }
        }
    )
}

/**
 * The font size of a text style, in dp.
 */
fun TextStyle.pointSize(density: Density): Dp = with(density) { fontSize.toDp() }

/** The disclosure mark. */
@Composable
fun NavigationChevron(
    font: TextStyle = AppTheme.Typography.caption.copy(fontWeight = FontWeight.Bold),
    tint: Color = AppTheme.Palette.labelTertiary,
    modifier: Modifier = Modifier,
) = AppIcon(
    vector = Lucide.ChevronRight,
    contentDescription = null,
    modifier = modifier.clearAndSetSemantics { }, // decorative; hidden from accessibility
    tint = tint,
    font = font,
)

/** Rotating chevron attached to a disclosure trigger. */
@Composable
fun DisclosureChevron(
    isExpanded: Boolean,
    font: TextStyle = AppTheme.Typography.caption2.copy(fontWeight = FontWeight.Bold),
    modifier: Modifier = Modifier,
) {
    // The target is 90 degrees clockwise when expanded and 0 when collapsed. animateFloatAsState
    // tweens between them, so a toggle mid-animation continues from the current angle.
    val rotation by animateFloatAsState(targetValue = if (isExpanded) 90f else 0f, label = "disclosure-chevron")
    // rotate comes first in the modifier chain that AppIcon then sizes, so the chevron turns about
    // the centre of its own glyph box.
    AppIcon(
        vector = Lucide.ChevronRight,
        contentDescription = null,
        tint = AppTheme.Palette.textTertiary,
        font = font,
        modifier = modifier
            .rotate(rotation)
            .clearAndSetSemantics { },
    )
}

/**
 * Skeleton placeholder rows that breathe while content loads.
 */
@Composable
fun LoadingRows(count: Int = 3, modifier: Modifier = Modifier) {
    val infinite = rememberInfiniteTransition(label = "loading-rows")
    // The opacity runs from 1 to breatheOpacity and back, each leg taking BREATHE_MILLIS with
    // ease-in-out.
    val alpha by infinite.animateFloat(
        initialValue = 1f,
        targetValue = AppTheme.Skeleton.breatheOpacity,
        animationSpec = infiniteRepeatable(
            animation = tween(BREATHE_MILLIS, easing = EaseInOut),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "breathe",
    )
    val wash = AppTheme.Palette.textPrimary.copy(alpha = AppTheme.Control.hintWash)
    val bar = AppTheme.Shape.continuous(AppTheme.Radius.micro)

    // Alpha is read inside the layer block, so each frame updates the layer rather than
    // recomposing the rows, and the dividers fade along with the bars. Accessibility sees only a
    // single "Loading" node.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .graphicsLayer { this.alpha = alpha }
            .clearAndSetSemantics { contentDescription = "Loading" },
    ) {
        // Dividers go only between rows, so a count of 3 gives 2 dividers, and a count of 0 or
        // less leaves the column empty.
        repeat(count) { index ->
            if (index > 0) HairlineDivider()
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = AppTheme.ControlHeight.tap),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier
                        .size(width = AppTheme.Skeleton.labelWidth, height = AppTheme.Skeleton.barHeight)
                        .background(wash, bar),
                )
                // The weighted spacer pushes the value bar to the trailing edge, while its minimum
                // width keeps a gap when the row is narrow.
                Spacer(Modifier.weight(1f).widthIn(min = AppTheme.Spacing.sm))
                Box(
                    Modifier
                        .size(width = AppTheme.Skeleton.valueWidth, height = AppTheme.Skeleton.barHeight)
                        .background(wash, bar),
                )
            }
        }
    }
}

/**
 * Eight-spoke progress spinner.
 */
@Composable
fun Spinner(
    color: Color = AppTheme.Palette.labelSecondary,
    size: Dp = AppTheme.Control.progressView,
) {
    val infinite = rememberInfiniteTransition(label = "spinner")
    // The phase runs linearly from 0 to 8 over SPIN_MILLIS and then jumps back to 0, giving one
    // full cycle of the spokes per period.
    val phase by infinite.animateFloat(
        initialValue = 0f,
        targetValue = 8f,
        animationSpec = infiniteRepeatable(
            animation = tween(SPIN_MILLIS, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "phase",
    )
    Canvas(modifier = Modifier.size(size)) {
        val c = Offset(this.size.width / 2f, this.size.height / 2f)
        // The outer radius is inset by half the stroke width so the round caps stay inside the
        // canvas.
        val outerR = this.size.minDimension / 2f - AppTheme.Spacing.tight.toPx() / 2f
        val innerR = this.size.minDimension / 4f
        // Truncating the phase makes the highlight jump spoke by spoke instead of sliding
        // continuously.
        val shown = (phase.toInt() % 8)
        repeat(8) { i ->
            val weightage = 1f - (((shown - i + 8) % 8) / 8f)
            // Spoke i is drawn pointing up from the centre, then turned clockwise by 45·i degrees,
            // so spoke 0 sits at twelve o'clock.
            rotate(degrees = i * 45f, pivot = c) {
                drawLine(
                    color = color.copy(alpha = color.alpha * weightage),
                    start = Offset(c.x, c.y - outerR),
                    end = Offset(c.x, c.y - innerR),
                    strokeWidth = AppTheme.Spacing.tight.toPx(),
                    cap = StrokeCap.Round,
                )
            }
        }
    }
}

/**
 * BREATHE_MILLIS is the duration of one fade leg, so a full breath takes twice this value.
 * SPIN_MILLIS is one whole turn of eight steps.
 */
private const val BREATHE_MILLIS = 900
private const val SPIN_MILLIS = 800
