package app.zenmerex.android.ui.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp

/**
 * A neutral **list-section band** — the small, one-line header that opens a list block.
 *
 * The label is uppercased and set in the small **`sectionLabel`** style. An optional detail text
 * (e.g. a total) and an optional trailing control follow it on the same baseline. The whole band
 * is exposed to accessibility as a single heading.
 *
 * It sits at the **body margin** (`inset`, default `Spacing.md`) and paints `background` behind
 * the label.
 *
 * @param title the section label.
 * @param detail trailing total/detail text, tabular-figured; `null` omits it.
 * @param inset the leading/trailing margin — the body gutter by default.
 * @param background the surface painted behind the label.
 * @param titleInk the label's ink; `null` uses [AppTheme.Palette.inkFaint].
 * @param modifier optional modifier applied to the band's container, before the band's own modifiers.
 * @param top vertical padding above the label, defaulting to a section gap.
 * @param bottom vertical padding below the label, defaulting to a tight gap before the items.
 * @param trailing optional control rendered after the label; `null` omits it.
 */
@Composable
fun SectionBand(
    title: String,
    detail: String? = null,
    inset: Dp = AppTheme.Spacing.md,
    background: Color = Color.Transparent,
    titleInk: Color? = null,
    modifier: Modifier = Modifier,
    top: Dp = AppTheme.Spacing.lg,
    bottom: Dp = AppTheme.Spacing.xsPlus,
    trailing: (@Composable () -> Unit)? = null,
) {
    // A null titleInk falls back to the faint ink, which the detail text also uses.
    val ink = titleInk ?: AppTheme.Palette.inkFaint
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(background)
            .padding(horizontal = inset)
            .padding(top = top, bottom = bottom)
            .semantics(mergeDescendants = true) { heading() },
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
    ) {
        // Uppercase the label explicitly so it renders all-caps even when the caller passes a
        // sentence-case string.
        AppText(
            text = title.uppercase(),
            modifier = Modifier.weight(1f).alignByBaseline(),
            style = AppTheme.Typography.sectionLabel,
            color = ink,
        )
        // The spacer adds to the row's spacedBy gap, so the detail sits three xs from the label:
        // gap, spacer, gap.
        if (detail != null) {
            Spacer(Modifier.width(AppTheme.Spacing.xs))
            // The label is weighted, so the detail and trailing control are measured first. With
            // softWrap off the detail keeps its full width and the label takes what remains.
            AppText(
                text = detail,
                modifier = Modifier.alignByBaseline(),
                style = AppTheme.Typography.footnote.copy(fontFeatureSettings = "tnum"),
                color = AppTheme.Palette.inkFaint,
                softWrap = false,
            )
        }
        // Optional control rendered after the label, anchored to the label's baseline so it sits
        // on the same line as the caps.
        if (trailing != null) {
            Box(modifier = Modifier.alignByBaseline()) {
                trailing()
            }
        }
    }
}

/**
 * Body padding for a grouped container's content: the [AppTheme.Spacing.md] margin gutter the
 * [SectionBand] label sits at by default, plus [AppTheme.Spacing.sm] of vertical space.
 */
fun Modifier.appSectionBody(
    horizontal: Dp = AppTheme.Spacing.md,
): Modifier = padding(horizontal = horizontal, vertical = AppTheme.Spacing.sm)

/**
 * The flush **list band** for linked-tile collections: a full-width band filled with
 * [AppTheme.Palette.surface], edged by quiet [AppTheme.Palette.containerBorder] hairlines and, in
 * light mode on a band that draws its bottom edge, the shared resting drop shadow
 * ([appSurfaceShadow]).
 *
 * @param top draw the hairline at the top edge.
 * @param bottom draw the hairline at the bottom edge (and the light-mode shadow).
 */
fun Modifier.appListBand(
    top: Boolean = true,
    bottom: Boolean = true,
): Modifier = composed {
    val surface = AppTheme.Palette.surface
    val edge = AppTheme.Palette.containerBorder
    val dark = LocalIsDark.current
    val density = LocalDensity.current
    // The hairline is converted once per composition. For example, 0.5dp at density 3 gives 1.5px.
    val hair = with(density) { AppTheme.Spacing.hairline.toPx() }
    // The shadow sits before `background` in the chain, so it is drawn under the surface fill. It
    // is added only in light mode and only when the bottom hairline is drawn.
    fillMaxWidth()
        .then(if (!dark && bottom) Modifier.appSurfaceShadow() else Modifier)
        .background(surface)
        .drawWithContent {
            // Content is drawn first so the hairlines paint over any child that reaches the edges.
            drawContent()
            if (top) {
                drawRect(color = edge, topLeft = Offset.Zero, size = Size(size.width, hair))
            }
            // Both hairlines are drawn inside the bounds, so they never change the band's size. On
            // a band shorter than two hairlines they overlap.
            if (bottom) {
                drawRect(
                    color = edge,
                    topLeft = Offset(0f, size.height - hair),
                    size = Size(size.width, hair),
                )
            }
        }
}

/**
 * The shared resting drop shadow for a flush surface ([AppTheme.Elevation]): a black rect at
 * [AppTheme.Elevation.surfaceOpacity] drawn behind the content, offset down by
 * [AppTheme.Elevation.surfaceY]. In dark mode ([LocalIsDark]) there is no resting shadow, so the
 * modifier passes through unchanged.
 */
fun Modifier.appSurfaceShadow(): Modifier = composed {
    // Here `this` is the factory's own receiver, not the caller's chain, so returning it adds
    // nothing in dark mode.
    if (LocalIsDark.current) return@composed this // dark: no resting shadow — pass through
    // drawBehind paints before the content, so the surface background drawn over it hides all but
    // the strip pushed below the bottom edge. For example, a surfaceY of 1dp at density 2 leaves a
    // 2px band of shadow.
    drawBehind {
        val y = AppTheme.Elevation.surfaceY.toPx()
        drawRect(
            color = Color.Black.copy(alpha = AppTheme.Elevation.surfaceOpacity),
            topLeft = Offset(0f, y),
            size = this.size,
        )
    }
}
