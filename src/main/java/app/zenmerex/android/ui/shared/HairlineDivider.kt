package app.zenmerex.android.ui.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import kotlin.math.roundToInt

/** A hairline divider line along [axis], spanning the full cross size. */
@Composable
fun HairlineDivider(
    color: Color = AppTheme.Palette.separator,
    axis: Orientation = Orientation.Horizontal,
    modifier: Modifier = Modifier,
) {
    // Orientation has only two values, so the else branch is the horizontal case.
    val extent = when (axis) {
        Orientation.Vertical ->
            Modifier.fillMaxHeight().width(AppTheme.Spacing.hairline)
        else -> Modifier.fillMaxWidth().height(AppTheme.Spacing.hairline)
    }
    // Caller modifiers come first, so padding passed in shrinks the coloured area.
    Box(modifier.then(extent).background(color))
}

/** A one-pixel, full-width divider in the theme's divider colour. */
@Composable
fun SystemDivider(modifier: Modifier = Modifier) {
    Box(
        modifier
            .fillMaxWidth()
            .height(AppTheme.Spacing.pixel)
            .background(AppTheme.Palette.divider)
    )
}

/**
 * Overlays [message] at the bottom of the modified layout's final draw.
 *
 * The text is centred horizontally over the whole layout and padded above
 * the bottom edge, wrapping to several lines when needed.
 */
fun Modifier.errorFootnoteOverlay(message: String?): Modifier = composed {
    // With no message, nothing is added: no semantics, no measurer.
    if (message == null) this
    else {
        val measurer = rememberTextMeasurer()
        val style = AppTheme.Typography.caption
            .copy(color = AppTheme.Palette.error, textAlign = TextAlign.Center)
        val pad = AppTheme.Spacing.md
        // The drawn text is not part of the semantics tree; expose it as an
        // error here.
        semantics { error(message) }.drawWithContent {
            // Content is drawn first so the text lands on top of it.
            drawContent()
            val padPx = pad.toPx()
            // Constraints rejects a negative maxWidth: a 20 px wide layout with 16 px padding
            // gives -12, clamped to 0.
            val maxWidth = (size.width - 2 * padPx).roundToInt().coerceAtLeast(0)
            val layout = measurer.measure(
                text = message,
                style = style,
                constraints = Constraints(maxWidth = maxWidth),
            )
            val x = (size.width - layout.size.width) / 2f
            // Text taller than the layout minus padding gives a negative y and starts above the
            // top edge.
            val y = size.height - padPx - layout.size.height
            drawText(layout, topLeft = Offset(x, y))
        }
    }
}
