package app.zenmerex.android.ui.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates

/**
 * The repeat bracket: wraps [content] in a column with an optional wash behind it and draws an
 * ink bracket from the anchors the content reports.
 *
 * With a start anchor, the spine runs from the start anchor's centre down to the end anchor
 * (or the bottom of the column), ending in a dot. Without a start anchor but with a [badge],
 * the line runs in the plan gutter from the first anchor down, and the [badge] count is docked
 * at the top of the gutter.
 */
@Composable
fun RepeatBracket(
    badge: String = "",
    ink: Color = AppTheme.Palette.textPrimary,
    drawsBracket: Boolean = true,
    leadingBleed: androidx.compose.ui.unit.Dp = AppTheme.Spacing.md,
    trailingBleed: androidx.compose.ui.unit.Dp = AppTheme.Spacing.md,
    drawsWash: Boolean = true,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The content reports its anchors during layout; the bracket reads them when it draws.
    val anchors = remember { RepeatBracketAnchors() }
    val washColor = AppTheme.Palette.textPrimary.copy(alpha = AppTheme.Control.planGroupWash)
    // This is decided during composition from the start anchor as it stands then, while the
    // drawing below checks the anchors again each time it draws.
    val gutterForm = drawsBracket && anchors.start == null && badge.isNotEmpty()
    Box(
        modifier = modifier
            .onGloballyPositioned { anchors.host = it }
            // The wash runs under the content and extends past its edges by the leading and
            // trailing bleeds.
            .drawWithContent {
                if (drawsWash) {
                    // The bleed moves the wash left past the box and widens it by both bleeds:
                    // with a 300px width and 16px bleeds it spans from -16 to 316, 332px wide.
                    val bleed = leadingBleed.toPx()
                    drawRect(
                        color = washColor,
                        topLeft = Offset(-bleed, 0f),
                        size = Size(size.width + bleed + trailingBleed.toPx(), size.height),
                    )
                }
                // The wash is drawn before the content, so it always sits beneath it.
                drawContent()
            },
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier.drawWithContent {
                drawContent()
                // The content is drawn before this return, so it still shows when the bracket is
                // off, and the bracket is painted over it.
                if (!drawsBracket) return@drawWithContent
                val working = anchors.local(anchors.start)
                val even = anchors.local(anchors.end)
                // Without an end anchor the line runs to the bottom of the column.
                val bottom = even?.center?.y ?: size.height
                if (working != null) {
                    spine(ink, working.center.x, working.center.y, bottom)
                } else if (badge.isNotEmpty()) {
                    // Without a start anchor the gutter carries the line, from the first
                    // anchor's centre or, before one is reported, from half the badge height.
                    val first = anchors.local(anchors.first)
                    // Half the badge height is the badge's centre when it sits at the top with no
                    // first anchor, so the line then starts at the badge's middle.
                    val top = first?.center?.y
                        ?: (AppTheme.Control.slabCountHeight.toPx() / 2f)
                    gutter(ink, top, bottom)
                }
            },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Only content inside this provider can report anchors to this bracket.
            CompositionLocalProvider(LocalRepeatBracketAnchors provides anchors) {
                content()
            }
        }
        if (gutterForm) {
            // The badge box comes after the column, so it is drawn over the gutter line at the
            // column's top-start.
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .width(AppTheme.Control.planGutter)
                    .offset {
                        // Centre the badge on the first anchor, or sit it at the top when none
                        // has been reported yet.
                        val first = anchors.local(anchors.first)
                        val center = first?.center?.y
                            ?: (AppTheme.Control.slabCountHeight.toPx() / 2f)
                        // With a 20px badge and the first anchor's centre at 50px, the badge's top
                        // is at 40px. With no first anchor it is at 0.
                        IntOffset(
                            x = 0,
                            y = (center - AppTheme.Control.slabCountHeight.toPx() / 2f)
                                .roundToInt(),
                        )
                    }
                    // The badge is decorative and hidden from accessibility.
                    .clearAndSetSemantics { },
                contentAlignment = Alignment.Center,
            ) {
                BandSlabCount(badge, ink = ink)
            }
        }
    }
}

/**
 * Draws the bracket's line at [x] from [top] down to [bottom], with a dot at [bottom].
 */
private fun DrawScope.spine(
    ink: Color,
    x: Float,
    top: Float,
    bottom: Float,
) {
    val stroke = AppTheme.Control.bracketWidth.toPx()
    val dot = AppTheme.Control.bracketDot.toPx()
    // A line of zero or negative length is skipped, but the dot below is still drawn at the
    // bottom.
    if (bottom > top) {
        drawRect(
            color = ink,
            topLeft = Offset(x - stroke / 2f, top),
            size = Size(stroke, bottom - top),
        )
    }
    drawCircle(color = ink, radius = dot / 2f, center = Offset(x, bottom))
}

/**
 * Draws the bracket's line centred in the plan gutter from [first] down to [last], with a dot
 * at [last].
 */
private fun DrawScope.gutter(
    ink: Color,
    first: Float,
    last: Float,
) {
    val stroke = AppTheme.Control.bracketWidth.toPx()
    val dot = AppTheme.Control.bracketDot.toPx()
    // The gutter's x centre is measured from the column's left edge.
    val centre = AppTheme.Control.planGutter.toPx() / 2f
    if (last > first) {
        drawRect(
            color = ink,
            topLeft = Offset(centre - stroke / 2f, first),
            size = Size(stroke, last - first),
        )
    }
    drawCircle(color = ink, radius = dot / 2f, center = Offset(centre, last))
}

/**
 * The anchors of the enclosing [RepeatBracket], or null outside one.
 */
private val LocalRepeatBracketAnchors = androidx.compose.runtime.compositionLocalOf<RepeatBracketAnchors?> { null }

/**
 * Marks this content as the bracket's end: the line runs down to its centre.
 */
fun Modifier.repeatBracketEnd(active: Boolean = true): Modifier =
    reportAnchor(active, get = { it.end }, set = { anchors, c -> anchors.end = c })

/** Mark this content as the repeated thing's first member. */
fun Modifier.repeatBracketFirst(active: Boolean = true): Modifier =
    reportAnchor(active, get = { it.first }, set = { anchors, c -> anchors.first = c })

/** Marks this content as the bracket's start: the line runs from its centre. */
fun Modifier.repeatBracketStart(active: Boolean = true): Modifier =
    reportAnchor(active, get = { it.start }, set = { anchors, c -> anchors.start = c })

/**
 * Reports this content's coordinates into the enclosing bracket's anchors while [active]. On
 * dispose an anchor is cleared only if it still holds this reporter's coordinates. Outside a
 * bracket the modifier does nothing.
 */
private fun Modifier.reportAnchor(
    active: Boolean,
    get: (RepeatBracketAnchors) -> androidx.compose.ui.layout.LayoutCoordinates?,
    set: (RepeatBracketAnchors, androidx.compose.ui.layout.LayoutCoordinates?) -> Unit,
): Modifier = composed {
    // Outside a bracket the chain is returned unchanged and nothing is reported.
    val anchors = LocalRepeatBracketAnchors.current ?: return@composed this
    // The coordinates this reporter last set.
    val mine = remember { Reported() }
    // Keyed on active, so turning a reporter off disposes it and clears the anchor it set.
    androidx.compose.runtime.DisposableEffect(anchors, active) {
        onDispose {
            // Clear the anchor only if it still holds this reporter's coordinates, compared by
            // identity, so an anchor set by another reporter is left alone.
            if (mine.coordinates != null && get(anchors) === mine.coordinates) {
                set(anchors, null)
            }
            // The reporter's own coordinates are always forgotten, so a later dispose never
            // compares against stale ones.
            mine.coordinates = null
        }
    }
    if (active) {
        onGloballyPositioned { coordinates ->
            mine.coordinates = coordinates
            set(anchors, coordinates)
        }
    } else {
        // An inactive reporter adds nothing, and any anchor it set was cleared when the effect was
        // disposed.
        this
    }
}

/** Layout anchors the bracket drawer consumes. Rects from [local] are in the
 *  host's coordinate space. */
private class RepeatBracketAnchors {
    /** The cell container; Rects are relative to it. */
    var host by mutableStateOf<LayoutCoordinates?>(null, neverEqualPolicy())

    /**
     * neverEqualPolicy notifies readers on every assignment, even when the same coordinates object
     * is reported again after moving.
     */
    var start by mutableStateOf<LayoutCoordinates?>(null, neverEqualPolicy())

    var first by mutableStateOf<LayoutCoordinates?>(null, neverEqualPolicy())

    var end by mutableStateOf<LayoutCoordinates?>(null, neverEqualPolicy())

    /** [child] in the host's local space, or null while either is missing or unattached. */
    fun local(child: LayoutCoordinates?): Rect? {
        val host = host ?: return null
        // Both sides must be attached before one can be measured against the other.
        if (child == null || !child.isAttached || !host.isAttached) return null
        // clipBounds = false keeps the child's full box even where it is clipped.
        return host.localBoundingBoxOf(child, clipBounds = false)
    }
}

/** A mutable holder for reported layout coordinates. */
private class Reported {
    /**
     * A plain field, not state, so writing it triggers no recomposition.
     */
    var coordinates: LayoutCoordinates? = null
}
