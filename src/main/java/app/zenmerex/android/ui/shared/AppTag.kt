/*
 * Draws a short uppercase label in a pill-shaped, tinted row, taking its text and background
 * colours from the tag kind and its padding and font from the style. Club tags get their colours
 * from a brand colour value: the two BrandColour extensions below turn that value into a Compose
 * colour for the background and pick brand ink or paper for the text. The foreground and
 * background are chosen separately, so each kind needs a branch in both when blocks.
 */
package app.zenmerex.android.ui.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.sp

import app.zenmerex.android.domain.BrandColour

/** Status or category capsule. */
@Composable
fun AppTag(
    text: String,
    modifier: Modifier = Modifier,
    kind: TagKind = TagKind.Neutral,
    style: TagStyle = TagStyle.Capsule,
    icon: ImageVector? = null
) {
    // Inline tags use the tighter tag insets and the tracked metric label font. Every other style
    // gets the capsule spacing and the tag label font.
    val isInline = style == TagStyle.Inline
    val foreground = when (kind) {
        TagKind.Accent -> AppTheme.Palette.accent
        TagKind.Success -> AppTheme.Palette.success
        TagKind.Error -> AppTheme.Palette.error
        TagKind.Neutral -> AppTheme.Palette.textSecondary
        TagKind.Strong -> AppTheme.Palette.onInk
        is TagKind.Club -> when (kind.colour) {
            // A club with no colour keeps onInk text. This pairs with the primary text background
            // that the fallback below gives it.
            null -> AppTheme.Palette.onInk
            else -> BrandColour.labelInk(kind.colour)
        }
    }
    // Most kinds draw a low-alpha wash of their own colour behind the text. Strong fills solid
    // with the primary text colour instead, and its text uses onInk.
    val background = when (kind) {
        TagKind.Accent -> AppTheme.Palette.accentTagWash
        TagKind.Success -> AppTheme.Palette.success.copy(alpha = AppTheme.Tag.successWash)
        TagKind.Error -> AppTheme.Palette.error.copy(alpha = AppTheme.Tag.errorWash)
        TagKind.Neutral -> AppTheme.Palette.textPrimary.copy(alpha = AppTheme.Tag.neutralWash)
        TagKind.Strong -> AppTheme.Palette.textPrimary
        // Unknown or missing club colours fall back to the primary text colour.
        is TagKind.Club -> BrandColour.color(kind.colour) ?: AppTheme.Palette.textPrimary
    }

    // The clip comes before the background, so the fill takes the pill shape. The padding comes
    // after, so it sits inside the coloured area.
    Row(
        modifier = modifier
            .clip(AppTheme.Shape.continuous(AppTheme.Radius.pill))
            .background(background)
            .padding(
                horizontal = if (isInline) AppTheme.Control.tagInsetH else AppTheme.Spacing.xs,
                vertical = if (isInline) AppTheme.Control.tagInsetV else AppTheme.Control.chipInsetVTall
            ),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A given icon is tinted like the text and sized from the metric label font in both
        // styles.
        icon?.let {
            AppIcon(it, contentDescription = null, tint = foreground, font = AppTheme.Typography.metricLabel)
        }
        // The text is always uppercased here, whatever case the caller passes.
        AppText(
            text.uppercase(),
            style = if (isInline) {
                AppTheme.Typography.metricLabel.copy(
                    letterSpacing = AppTheme.Control.tagTracking.sp
                )
            } else {
                AppTheme.Typography.tagLabel
            },
            color = foreground
        )
    }
}

/**
 * Resolves a brand colour value to a Compose colour, or null when it has no RGB value.
 * Used by AppTag(TagKind.Club) to tint tag backgrounds.
 */
fun app.zenmerex.android.domain.BrandColour.color(value: String?): Color? =
    rgb(value)?.let { Color(it.r, it.g, it.b) }

/**
 * Picks brand ink or brand paper for label text, whichever reads better on the given colour.
 */
fun app.zenmerex.android.domain.BrandColour.labelInk(colour: String?): Color =
    if (isInkBetter(colour)) AppTheme.Palette.brandInk else AppTheme.Palette.brandPaper
