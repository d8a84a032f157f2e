package app.zenmerex.android.ui.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight

/**
 * Owner attribution: a rounded initials tile in the owner's colour plus the
 * owner's name. The tile FILL is the colour itself; the initials ink is black
 * or white, picked by the fill's relative luminance.
 */
@Composable
fun OwnerBadge(
    name: String,
    colour: Color,
    modifier: Modifier = Modifier,
) {
    // The tile box scales with the font scale as one unit, so the initials
    // keep fitting inside it at every fontScale.
    val ownerMark = AppTheme.Control.ownerMark
    val tile = ownerMark * LocalDensity.current.fontScale
    // Fills with relative luminance above 0.22 get black initials; darker fills get white.
    val ink = if (colour.luminance() > 0.22f) Color.Black else Color.White
    Row(
        modifier = modifier.semantics(mergeDescendants = true) { contentDescription = "Set by $name" },
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier =
                Modifier
                    .size(tile)
                    .background(colour, AppTheme.Shape.continuous(AppTheme.Radius.sm)),
            contentAlignment = Alignment.Center,
        ) {
            AppText(
                text = ownerInitials(name),
                style = AppTheme.Typography.metricLabel,
                color = ink,
                maxLines = 1,
                softWrap = false,
                minScale = 0.6f,
            )
        }
        AppText(
            text = name,
            style = AppTheme.Typography.caption.copy(fontWeight = FontWeight.SemiBold),
            color = AppTheme.Palette.textSecondary,
            // Single line: the badge never grows taller than one row.
            maxLines = 1,
        )
    }
}

/**
 * Initials are the first letters of up to two words split on spaces and hyphens, so "ab-cd ef"
 * gives "AC"; one word gives a single letter.
 */
fun ownerInitials(name: String): String {
    // Empty pieces from doubled or edge separators are dropped so they add no letter.
    val parts = name.split(' ', '-').filter { it.isNotEmpty() }
    val letters = parts.map { it.first() }.take(2)
    // With no words (an empty name or only separators), the first two raw characters are used
    // instead.
    return (if (letters.isEmpty()) name.take(2) else letters.joinToString("")).uppercase()
}
