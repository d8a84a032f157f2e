/*
 * Builds settings-style menus: a section puts an optional heading over a tinted band whose top and
 * bottom hairlines are painted after its children, and callers fill that band with rows and
 * dividers. A setting row lays out an optional icon tile, a title and detail column and an
 * optional value in an AdaptiveStack. When needsStackedLayout is true, the value is aligned to the
 * start and the trailing accessory is left out. That accessory is chosen by a when over the
 * SettingAccessory cases. Colours, sizes and type all come from AppTheme.
 */
package app.zenmerex.android.ui.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

import com.composables.icons.lucide.ArrowUpRight
import com.composables.icons.lucide.Lucide

/// A settings-style section: an optional header above a full-width band of
/// grouped rows.
@Composable
fun MenuSection(
    title: String? = null,
    modifier: Modifier = Modifier,
    detail: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(modifier.fillMaxWidth()) {
        // The header appears only when a title is given, so a detail passed without a title is
        // never shown.
        if (title != null) MenuSectionHead(title, detail = detail)
        Column(
            Modifier.fillMaxWidth().menuBand(),
        ) {
            // Caller rows run in the band's ColumnScope and stack vertically over the band fill.
            content()
        }
    }
}

/// A section header: the uppercase title in faint ink, with an optional
/// trailing detail.
@Composable
fun MenuSectionHead(title: String, detail: String? = null, modifier: Modifier = Modifier) {
    // Merged heading semantics let accessibility services read the title and detail together as a
    // single heading.
    Row(
        modifier.fillMaxWidth().padding(horizontal = AppTheme.Spacing.md)
            .padding(top = AppTheme.Control.menuHeadTop, bottom = AppTheme.Spacing.xs)
            .semantics(mergeDescendants = true) { heading() },
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
        verticalAlignment = Alignment.Top,
    ) {
        // The weight takes the leftover width, which pushes the detail to the end. Baseline
        // alignment lines up the two texts even though their type styles differ.
        AppText(
            title.uppercase(), Modifier.weight(1f).alignByBaseline(),
            style = AppTheme.Typography.sectionLabel, color = AppTheme.Palette.inkFaint,
        )
        if (detail != null) {
            // The detail never wraps, and tabular figures keep each digit the same width, so a
            // changing number doesn't shift.
            AppText(
                detail, Modifier.alignByBaseline(),
                style = AppTheme.Typography.footnote.copy(fontFeatureSettings = "tnum"),
                color = AppTheme.Palette.textSecondary,
                softWrap = false,
            )
        }
    }
}

/// Fills the band and draws hairline edges along its top and bottom.
private fun Modifier.menuBand(): Modifier = composed {
    // The modifier is wrapped in composed because LocalDensity.current can only be read during
    // composition.
    val fill = AppTheme.Palette.menuBand
    val edge = AppTheme.Palette.containerBorder
    // The hairline is converted to pixels, since the draw calls below work in pixels rather than
    // dp.
    val hair = LocalDensity.current.run { AppTheme.Spacing.hairline.toPx() }
    this.background(fill).drawWithContent {
        // Content is drawn first, so the edges paint over the rows and stay visible even if a row
        // fills its own background.
        drawContent()
        val rect = Size(size.width, hair)
        drawRect(edge, topLeft = Offset.Zero, size = rect)
        // The bottom edge starts one hairline above the bottom so it stays inside the bounds. For
        // a 300px band with a 2px hair, it covers y 298 to 300.
        drawRect(edge, topLeft = Offset(0f, size.height - hair), size = rect)
    }
}

/// The hairline between menu rows.
@Composable
fun MenuDivider() {
    // Callers place this between rows inside a MenuSection band.
    HairlineDivider(AppTheme.Palette.hairline)
}

/// A leading icon drawn on a small rounded tile.
@Composable
fun MenuIconTile(icon: ImageVector, tint: Color = AppTheme.Palette.textPrimary) {
    // Clipping comes before the background, so the tile fill takes the rounded shape.
    Box(
        Modifier.size(AppTheme.Control.menuIconTile).clip(RoundedCornerShape(AppTheme.Radius.sm))
            .background(AppTheme.Palette.menuTile), contentAlignment = Alignment.Center,
    ) {
        AppIcon(
            icon, contentDescription = null,
            tint = tint, font = AppTheme.Typography.footnote.copy(fontWeight = FontWeight.SemiBold),
            ink = AppTheme.Control.tileGlyphInk,
        )
    }
}

/// A full-width menu row's height floors and insets.
fun Modifier.menuRow(): Modifier =
    fillMaxWidth().heightIn(min = AppTheme.Control.menuRowMin)
        .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.sm)
        .heightIn(min = AppTheme.ControlHeight.tap)

/// A settings row: title, optional detail and value, and one trailing accessory.
@Composable
fun SettingRow(
    title: String, modifier: Modifier = Modifier, detail: String? = null,
    value: String? = null, valueTint: Color? = null,
    accessory: SettingAccessory = SettingAccessory.Chevron,
    leadingIcon: ImageVector? = null, iconTint: Color = AppTheme.Palette.textPrimary,
    titleInk: Color = AppTheme.Palette.textPrimary, enabled: Boolean = true,
    onClick: (() -> Unit)? = null,
) {
    // The same flag drives both the value alignment and whether the accessory is dropped. The
    // stack's semantics add a spoken count for a positive Count accessory: a row titled "Requests"
    // with count 3 is described as "Requests, 3 waiting".
    val stacked = LocalDensity.current.needsStackedLayout
    // `stacked`: the value drops beneath the label on large font scales.
    AdaptiveStack(
        spacing = AppTheme.Spacing.sm,
        modifier = modifier.then(if (onClick != null) Modifier.appPress(AppPress.Row, enabled = enabled, onClick = onClick) else Modifier)
            .menuRow().alpha(if (enabled) 1f else AppTheme.Control.disabledOpacity)
            .semantics { if (accessory is SettingAccessory.Count && accessory.count > 0) contentDescription = title + ", " + accessory.count + " waiting" },
    ) {
        // The tile is drawn only when an icon is passed. iconTint has no effect without one.
        if (leadingIcon != null) MenuIconTile(leadingIcon, tint = iconTint)
        Column(
            Modifier.flexible(6f),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline),
        ) {
            AppText(title, style = AppTheme.Typography.subheadline, color = titleInk)
            // The detail sits under the title, separated only by the hairline spacing.
            if (detail != null) {
                AppText(detail, style = AppTheme.Typography.caption, color = AppTheme.Palette.textSecondary)
            }
        }
        // With no value, no box is added, so the title column and accessory are the only items
        // after the icon.
        if (value != null) {
            // The value trails at the end, or aligns to the start when stacked beneath the label.
            val valueEnd = if (stacked) Alignment.CenterStart else Alignment.CenterEnd
            Box(Modifier.flexible(3f), contentAlignment = valueEnd) {
                // The text itself is start-aligned, so a value that wraps lines up its lines on
                // the left while the box places the block.
                AppText(
                    value,
                    style = AppTheme.Typography.caption,
                    color = valueTint ?: AppTheme.Palette.textSecondary,
                    textAlign = TextAlign.Start,
                )
            }
        }
        // The trailing accessory is dropped when the row stacks, so it isn't left alone on its own line.
        if (!stacked) SettingGlyph(accessory)
    }
}

/// The row's trailing accessory.
@Composable
private fun SettingGlyph(accessory: SettingAccessory) {
    Box(contentAlignment = Alignment.TopStart) {
        when (accessory) {
            SettingAccessory.Chevron -> NavigationChevron()
            // None draws nothing, but the enclosing Box is still composed.
            SettingAccessory.None -> Unit
            SettingAccessory.External -> AppIcon(
                Lucide.ArrowUpRight, contentDescription = null,
                tint = AppTheme.Palette.textSecondary,
                font = AppTheme.Typography.caption.copy(fontWeight = FontWeight.Bold),
            )

            is SettingAccessory.State -> AppIcon(
                accessory.icon, contentDescription = null,
                tint = accessory.colour, font = AppTheme.Typography.subheadline,
            )

            is SettingAccessory.Count -> Row(
                horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A count of zero or less shows only the chevron. This matches the semantics,
                // which add a description only for a positive count.
                if (accessory.count > 0) {
                    // The minimum size makes a short count a circle, and longer counts grow wider
                    // into a pill. Padding comes after the clip and background, so it sits inside
                    // the dark fill.
                    Box(Modifier.sizeIn(minWidth = AppTheme.Control.countBadge, minHeight = AppTheme.Control.countBadge).clip(CircleShape).background(AppTheme.Palette.ink).padding(horizontal = AppTheme.Spacing.xs), contentAlignment = Alignment.Center) {
                        AppText(accessory.count.toString(), style = AppTheme.Typography.footnote.copy(fontWeight = FontWeight.Bold, fontFeatureSettings = "tnum"), color = AppTheme.Palette.onInk)
                    }
                }
                // The chevron is shown for every Count accessory, whether or not a badge is drawn.
                NavigationChevron()
            }
        }
    }
}
