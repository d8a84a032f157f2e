/*
 * Draws a circular avatar holding one or two initials taken from a name, sized from theme control
 * tokens and scaled by the font scale. The profile flag picks the larger disc, a gradient
 * background instead of a tinted wash, and a white bold headline instead of the tinted glyph
 * style. InitialsAvatar gets its text from initials.
 */
package app.zenmerex.android.ui.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

@Composable
fun InitialsAvatar(
    name: String,
    modifier: Modifier = Modifier,
    tint: Color = AppTheme.Palette.accent,
    profile: Boolean = false,
) {
    val minDimension = if (profile) AppTheme.Control.menuRowMin else AppTheme.ControlHeight.md
    // Scale the disc with the user's font size so the initials keep fitting.
    val size = minDimension * LocalDensity.current.fontScale

    Box(
        modifier = modifier
            .clearAndSetSemantics { }
            .size(size)
            .clip(CircleShape)
            .background(
                if (profile) {
                    Brush.linearGradient(listOf(AppTheme.Palette.brandWash, AppTheme.Palette.avatarDeep))
                } else {
                    // The wash alpha multiplies the tint's own alpha, so an already translucent
                    // tint stays proportionally lighter.
                    SolidColor(tint.copy(alpha = tint.alpha * AppTheme.Avatar.wash))
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        AppText(
            text = initials(name),
            style = if (profile) {
                AppTheme.Typography.headline.copy(fontWeight = FontWeight.Bold)
            } else {
                AppTheme.Typography.discGlyph.copy(fontWeight = FontWeight.ExtraBold)
            },
            color = if (profile) Color.White else tint,
            maxLines = 1,
            textAlign = TextAlign.Center,
            softWrap = false,
            minScale = AppTheme.MinScale.initials,
        )
    }
}

/**
 * Splits on single spaces and drops empty pieces, so "ada  lovelace king" gives "AK", "ada" gives
 * "A", and an empty or all-space name gives "?".
 */
private fun initials(name: String): String {
    val parts = name.split(" ").filter { it.isNotEmpty() }
    val first = parts.firstOrNull() ?: return "?"
    return if (parts.size > 1) {
        (first.first().toString() + parts.last().first()).uppercase()
    } else {
        first.take(1).uppercase()
    }
}
