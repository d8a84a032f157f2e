/*
 * Turns a lazy list into a banded list. Extension functions on LazyListScope add sticky band
 * headers, menu heads, plain rows and chromed rows. Chromed rows share one surface, and each row's
 * BandPosition decides which hairline edges and shadow it draws. appBandedList gives the list
 * container the same ground that headers use, inset only from horizontal safe-drawing areas.
 */
package app.zenmerex.android.ui.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

fun Modifier.appBandedList(): Modifier = composed {
    fillMaxSize()
        .appGround()
        .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal))
}

fun LazyListScope.bandHeader(
    title: String,
    detail: String? = null,
    key: Any? = null,
) {
    // The pinned header carries the same ground as the list, so it matches the list background
    // while rows scroll under it.
    stickyHeader(key = key) {
        SectionBand(
            title = title,
            detail = detail,
            modifier = Modifier.appGround(),
        )
    }
}

fun LazyListScope.menuPageHead(
    key: Any? = null,
    content: @Composable () -> Unit,
) {
    item(key = key) {
        Box(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = AppTheme.Spacing.md)
                .padding(bottom = AppTheme.Spacing.xs),
        ) {
            content()
        }
    }
}

fun LazyListScope.menuHeader(
    title: String,
    detail: String? = null,
    key: Any? = null,
) {
    item(key = key) {
        MenuSectionHead(title = title, detail = detail)
    }
}

fun LazyListScope.bandedRow(
    key: Any? = null,
    contentType: Any? = null,
    background: (@Composable BoxScope.() -> Unit)? = null,
    leadingRule: Boolean = false,
    position: BandPosition? = null,
    content: @Composable () -> Unit,
) {
    // An explicit position overrides leadingRule; for example, bandedRow(leadingRule = true) with
    // no position becomes First.
    val at = position ?: if (leadingRule) BandPosition.First else BandPosition.Middle
    item(key = key, contentType = contentType) {
        BandedRowChrome(
            background = background,
            position = at,
            content = content,
        )
    }
}

fun <T> LazyListScope.bandedRows(
    items: List<T>,
    key: ((T) -> Any)? = null,
    contentType: (T) -> Any? = { null },
    background: (@Composable BoxScope.(T) -> Unit)? = null,
    leadingRule: Boolean = true,
    content: @Composable (T) -> Unit,
) {
    items(
        count = items.size,
        key = key?.let { keyOf -> { index -> keyOf(items[index]) } },
        contentType = { index -> contentType(items[index]) },
    ) { index ->
        val item = items[index]
        val natural = BandPosition.at(index, items.size)
        // Without a leading rule the first row draws no top edge.
        val position = if (leadingRule) {
            natural
        } else {
            // First becomes Middle and Only becomes Last, so the top edge is dropped while the
            // bottom edge still comes from the row's natural position; a one-item list therefore
            // renders as Last.
            when (natural) {
                BandPosition.First -> BandPosition.Middle
                BandPosition.Only -> BandPosition.Last
                else -> natural
            }
        }

        BandedRowChrome(
            background = background?.let { paint -> { paint(item) } },
            position = position,
            content = { content(item) },
        )
    }
}

fun LazyListScope.bandedPlainRow(
    key: Any? = null,
    contentType: Any? = null,
    onGround: Boolean = true,
    content: @Composable () -> Unit,
) {
    item(key = key, contentType = contentType) {
        Box(
            (if (onGround) Modifier.fillMaxWidth() else Modifier.appListBand())
                .padding(
                    horizontal = AppTheme.Spacing.md,
                    vertical = AppTheme.Spacing.sm,
                ),
        ) {
            content()
        }
    }
}

@Composable
private fun BandedRowChrome(
    background: (@Composable BoxScope.() -> Unit)?,
    position: BandPosition,
    content: @Composable () -> Unit,
) {
    val rule = AppTheme.Palette.containerBorder
    val between = AppTheme.Palette.hairline
    val density = androidx.compose.ui.platform.LocalDensity.current
    // The hairline width is converted to pixels because drawRect works in pixels.
    val hairline = with(density) { AppTheme.Spacing.hairline.toPx() }

    Box(
        Modifier
            .fillMaxWidth()
            .then(if (position.drawsBottomEdge) Modifier.appSurfaceShadow() else Modifier)
            .background(AppTheme.Palette.surface)
            .drawWithContent {
                // Content draws first so the edge lines paint over it.
                drawContent()
                if (position.drawsTopEdge) {
                    drawRect(color = rule, topLeft = Offset.Zero, size = Size(size.width, hairline))
                }
                // The bottom line is always drawn, inside the row's bounds; with a 1px hairline on
                // a 48px row it covers y 47 to 48.
                drawRect(
                    color = if (position.drawsBottomEdge) rule else between,
                    topLeft = Offset(0f, size.height - hairline),
                    size = Size(size.width, hairline),
                )
            },
    ) {
        // matchParentSize sizes the background to the row that content measures, without affecting
        // that measurement.
        background?.let { Box(Modifier.matchParentSize()) { it() } }
        content()
    }
}
