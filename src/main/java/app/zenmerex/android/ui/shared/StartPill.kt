/*
 * Draws a start-button visual. An outer box enforces the minimum tap height and centres a
 * pill-shaped, gradient-filled row holding a play icon and a label. The caller's modifier is
 * applied to the outer box, so anything it adds covers the whole tap area, not just the pill.
 */
package app.zenmerex.android.ui.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import app.zenmerex.android.ui.shared.AppTheme.ControlHeight
import app.zenmerex.android.ui.shared.AppTheme.Palette
import app.zenmerex.android.ui.shared.AppTheme.Radius
import app.zenmerex.android.ui.shared.AppTheme.Shape
import app.zenmerex.android.ui.shared.AppTheme.Spacing
import app.zenmerex.android.ui.shared.AppTheme.Typography
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Play

/**
 * Gradient "Start" pill with a leading play glyph and a single-line [title], centred in a box
 * that is at least one tap target tall.
 */
@Composable
fun StartPill(
    title: String = "Start",
    modifier: Modifier = Modifier,
) {
    // Reading the colour once keeps the icon tint and the text colour in step.
    val paper = Palette.onGo
    // The minimum height sits on the box, not the row, so the visible pill can stay shorter than
    // the tap target.
    Box(
        modifier = modifier.defaultMinSize(minHeight = ControlHeight.tap),
        contentAlignment = Alignment.Center,
    ) {
        // Clipping before the background confines the gradient to the pill shape. Padding after
        // the background lets the gradient fill the padded area.
        Row(
            modifier =
                Modifier
                    .clip(Shape.continuous(Radius.pill))
                    .background(Brush.linearGradient(listOf(Palette.go, Palette.goDeep)))
                    .padding(horizontal = Spacing.smPlus, vertical = Spacing.xs),
            horizontalArrangement = Arrangement.spacedBy(Spacing.micro),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null description marks the glyph as decorative, since the title beside it carries
            // the meaning.
            AppIcon(
                vector = Lucide.Play,
                contentDescription = null,
                tint = paper,
                font = Typography.caption2.copy(fontWeight = FontWeight.Bold),
            )
            // Turning off soft wrap and capping at one line stops a long title from making the
            // pill taller.
            AppText(
                text = title,
                style = Typography.footnote.copy(fontWeight = FontWeight.SemiBold),
                color = paper,
                maxLines = 1,
                softWrap = false,
            )
        }
    }
}
