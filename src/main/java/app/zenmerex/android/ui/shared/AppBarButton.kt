/*
 * Provides two top-bar button variants, one showing an icon and one showing a word, both built the
 * same way: the caller's modifier, dimming when disabled, a fixed-height slab from appToolbarSlab,
 * and a clickable with no ripple. Each variant remembers one MutableInteractionSource and hands
 * that same instance to both appToolbarSlab and clickable, so presses that clickable records drive
 * the slab's shrink and tint. toolbarFace supplies the bold, glyph-sized style for icons and plain
 * words. appToolbarSlab layers scale, an unclipped shadow, a circular clip, the fill and a border,
 * in that order.
 */
package app.zenmerex.android.ui.shared

import android.graphics.BlurMaskFilter
import android.graphics.Paint
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.Ellipsis
import com.composables.icons.lucide.Lucide

/**
 * A circular, monochrome tap target for top bars: a neutral tonal control
 * (e.g. the [Lucide.Ellipsis] overflow) or a text word.
 */
@Composable
/** A circular icon slab, e.g. overflow or close. */
fun AppBarButton(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // The slab and the clickable must share this source, or press feedback would never reach the
    // slab.
    val interaction = remember { MutableInteractionSource() }
    // Alpha wraps everything after it, so a disabled button dims its shadow, fill, border and icon
    // together; indication is null because the slab's own scale and tint are the press feedback.
    val slab = modifier
        .then(
            Modifier
                .alpha(if (enabled) 1f else AppTheme.Control.disabledOpacity),
        )
        .then(
            Modifier
                .size(AppTheme.Control.toolbarSlab)
                .appToolbarSlab(interaction)
                .clickable(
                    interactionSource = interaction,
                    indication = null,
                    enabled = enabled,
                    role = Role.Button,
                    onClick = onClick,
                ),
        )
    Box(slab, contentAlignment = Alignment.Center) {
        AppIcon(
            vector = icon,
            contentDescription = label,
            tint = AppTheme.Palette.ink,
            font = toolbarFace(),
        )
    }
}

/** A text-word slab, e.g. Cancel or Done. */
@Composable
fun AppBarButton(
    word: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    /** System app-bar scale; uses the shared body text style. */
    system: Boolean = false,
    /** Semi-bold emphasis for confirming system words. */
    confirms: Boolean = false,
) {
    val interaction = remember { MutableInteractionSource() }
    val slab = modifier
        .then(
            Modifier
                .alpha(if (enabled) 1f else AppTheme.Control.disabledOpacity),
        )
        .then(
            Modifier
                .height(AppTheme.Control.toolbarWord)
                .appToolbarSlab(interaction)
                .clickable(
                    interactionSource = interaction,
                    indication = null,
                    enabled = enabled,
                    role = Role.Button,
                    onClick = onClick,
                ),
        )
    // Horizontal inset between the slab edge and the word.
    val slabInset = if (system) {
        // System words use medium spacing plus one hairline; other words use the toolbar inset.
        AppTheme.Spacing.md + AppTheme.Spacing.hairline
    } else {
        AppTheme.Control.toolbarSlabInset
    }
    // Padding comes after the slab's background, so it insets the word inside the pill rather than
    // shrinking the slab; vertical padding is zero so the height stays at toolbarWord.
    Box(slab.padding(horizontal = slabInset, vertical = 0.dp), contentAlignment = Alignment.Center) {
        AppText(
            text = word,
            style = if (system) {
                // confirms matters only here, so it has no effect unless system is true.
                val bodyStyle = AppTheme.Typography.body
                if (confirms) bodyStyle.copy(fontWeight = FontWeight.SemiBold) else bodyStyle
            } else {
                toolbarFace()
            },
            color = AppTheme.Palette.ink,
            maxLines = 1,
            softWrap = false,
        )
    }
}

/**
 * Used both as the icon's font and as the word style, so glyphs and words share one size and line
 * box.
 */
@Composable
private fun toolbarFace(): TextStyle = TextStyle(
    fontSize = AppTheme.Control.toolbarGlyph.fixedSp(),
    fontWeight = FontWeight.Bold,
    lineHeight = AppTheme.Control.toolbarGlyph.fixedLineBox(),
)

@Composable
/** The neutral circular slab the bar buttons share — filled with the raised surface color,
 *  with a hairline border and, in light mode, a soft drop shadow; it shrinks and tints
 *  while pressed. */
fun Modifier.appToolbarSlab(interaction: MutableInteractionSource = remember { MutableInteractionSource() }): Modifier {
    // True only while a press is in progress on the shared source.
    val pressed by interaction.collectIsPressedAsState()
    // Seconds are converted to milliseconds, e.g. 0.12 s becomes 120 ms; only the scale animates,
    // and the tint switches at once.
    val scale by animateFloatAsState(
        if (pressed) AppTheme.Control.toolbarPressScale else 1f,
        tween(durationMillis = (AppTheme.Control.toolbarPressSeconds * 1000).toInt()),
        label = "slab",
    )
    val baseFill = AppTheme.Palette.surfaceRaisedOpaque
    val ink = AppTheme.Palette.ink
    val fill = if (pressed) {
        // Ink is forced opaque so the mix stays solid; a fraction of 0 keeps the base fill, and 1
        // gives pure ink.
        lerp(baseFill, ink.copy(alpha = 1f), AppTheme.Control.toolbarPressTint)
    } else {
        baseFill
    }
    val isDark = LocalIsDark.current
    // Pressing removes the shadow, so the slab looks pushed flat.
    val dropShadow = !isDark && !pressed
    val shadowColor = ink.copy(alpha = AppTheme.Elevation.surfaceOpacity)
    val blurWorld = AppTheme.Elevation.surfaceRadius
    val offsetY = AppTheme.Elevation.surfaceY
    // graphicsLayer comes first so the scale applies to the shadow, fill and border alike.
    return this
        .graphicsLayer { scaleX = scale; scaleY = scale }
        .drawBehind {
            if (!dropShadow) return@drawBehind
            val canvas = drawContext.canvas
            val paint = Paint().apply {
                isAntiAlias = true
                color = shadowColor.toArgb()
                // The blur radius is in pixels, twice surfaceRadius.
                maskFilter = BlurMaskFilter(blurWorld.toPx() * 2, BlurMaskFilter.Blur.NORMAL)
            }
            // Half the smaller side gives round ends: a square slab becomes a circle, and an 80×36
            // px word slab becomes a pill with 18 px corners.
            val h = size.minDimension / 2
            // The shadow rect is the slab's bounds shifted down by offsetY.
            canvas.nativeCanvas.drawRoundRect(0f, offsetY.toPx(), size.width, size.height + offsetY.toPx(), h, h, paint)
        }
        .clip(CircleShape)
        .background(fill)
        .border(AppTheme.Spacing.hairline, AppTheme.Palette.cardBorder, CircleShape)
}
