package app.zenmerex.android.ui.shared

import android.graphics.BlurMaskFilter
import android.graphics.Paint
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.zenmerex.android.domain.IntensityBand
import app.zenmerex.android.domain.IntervalBar
import app.zenmerex.android.domain.WorkoutTemplate

/**
 * Renders [segments] as one proportionate box per segment; the widths come from [IntervalBar].
 *
 * [channel] draws a rounded channel behind the segments and insets them; [marker] draws a tick
 * at that position; with [dimAhead] each segment is lit only up to [marker], the rest drawn at
 * [aheadOpacity] unless [blankAhead]. [drained] renders the whole bar in grayscale.
 *
 * @param marker the marker's position, or null for no tick.
 */
@Composable
fun IntervalBarView(
    segments: List<IntervalBar.Segment>,
    modifier: Modifier = Modifier,
    height: Dp = AppTheme.Bar.height,
    channel: Boolean = false,
    marker: Double? = null,
    dimAhead: Boolean = false,
    aheadOpacity: Float = AppTheme.Bar.aheadOpacity,
    blankAhead: Boolean = false,
    drained: Boolean = false,
    gap: Dp? = null,
    style: IntervalBarStyle = IntervalBarStyle.InkBlocks,
) {
    // With no explicit gap, a channel bar and a bare bar use different theme gaps.
    val barGap = gap ?: if (channel) AppTheme.Bar.gap else AppTheme.Bar.liveGap
    val inset = if (channel) AppTheme.Bar.inset else 0.dp
    val shares = remember(segments) { IntervalBar.shares(segments.map { it.weight }) }
    // A segment's own fill wins over its band's colour.
    val fills = segments.map { segment ->
        segment.fill?.let { Color(it) }
            ?: AppTheme.Palette.bandFill(segment.band.token())
    }

    // Theme colours are read here, in composition, for use in the draw lambda.
    val channelFill = AppTheme.Palette.barChannel
    val hatch = AppTheme.Palette.bandHatch
    val rest = AppTheme.Palette.inkBlockRest
    val unplaced = AppTheme.Palette.inkBlockUnplaced
    val highlight = AppTheme.Palette.bandHighlight
    val markerFill = AppTheme.Palette.barMarker
    val markerRing = AppTheme.Palette.barMarkerRing

    Box(
        modifier
            .fillMaxWidth()
            .height(height)
            .clearAndSetSemantics {}              // no semantics for the bar
            .drawBehind {
                val gapPx = barGap.toPx()
                val insetPx = inset.toPx()
                // Inner width excludes the inset on both sides and never goes below zero on a
                // narrow box.
                val widths = IntervalBar.widths(shares, (size.width - 2 * insetPx).coerceAtLeast(0f).toDouble(), gapPx.toDouble(), AppTheme.Bar.minimumSegment.toPx().toDouble())
                var x = insetPx
                val h = size.height - 2 * insetPx
                val segmentRadius = if (style == IntervalBarStyle.InkBlocks) AppTheme.Control.inkBlockRadius.toPx() else AppTheme.Bar.segmentRadius.toPx()
                val radius = CornerRadius(segmentRadius)
                val segmentPaint = SegmentPaint(style, hatch, rest, unplaced, highlight, AppTheme.Bar.highlight.toPx(), AppTheme.Control.inkBlockRestHeight.toPx(), radius)
                val glowRadius = AppTheme.Bar.glowRadius.toPx()
                // The marker and its ring overhang the box; the layer bounds reach past it so they are
                // not clipped at the edge.
                val overhang = AppTheme.Bar.markerOverhang.toPx() + AppTheme.Bar.markerRing.toPx()
                // Used only as the grayscale layer's bounds; a layer sized to the box would cut
                // off the marker's overhang.
                val bleed = Rect(-overhang, -overhang, size.width + overhang, size.height + overhang)
                desaturated(drained, bleed) {

                // The channel behind the segments.
                if (channel) {
                    drawRoundRect(channelFill, cornerRadius = CornerRadius(AppTheme.Bar.channelRadius.toPx()))
                }

                segments.forEachIndexed { i, segment ->
                    val w = widths.getOrElse(i) { 0.0 }.toFloat()
                    val lit = litFraction(i, shares, marker, dimAhead).toFloat()
                    val segRect = Rect(Offset(x, insetPx), Size(w, h))
                    // Halo first, so the segment body sits over it.
                    if (segment.glows && segment.fill != null) drawGlow(fills[i].copy(AppTheme.Bar.glowOpacity), segRect, radius, glowRadius)
                    // Both passes are clipped to the rounded shape so the partial lit rectangle
                    // and the highlight strip keep the corners.
                    val clip = Path().apply { addRoundRect(RoundRect(segRect, radius)) }
                    clipPath(clip) {
                        // The dim pass covers the whole segment and the lit pass overdraws its
                        // left part; with [blankAhead] the unlit part stays empty.
                        if (lit < 1f && !blankAhead) segmentFill(segment, fills[i], segRect, lit = false, alpha = aheadOpacity, paint = segmentPaint)
                        // Only the left w * lit pixels are lit: a 100px segment at lit 0.4 shows
                        // its first 40px at full alpha.
                        if (lit > 0f) clipRect(segRect.left, segRect.top, segRect.left + w * lit, segRect.bottom) {
                            segmentFill(segment, fills[i], segRect, lit = true, alpha = 1f, paint = segmentPaint)
                         }
                    }
                    x += w + gapPx
                }

                // The marker tick at [marker].
                if (marker != null && segments.isNotEmpty()) {
                    // IntervalBar.x measures from the inner edge, so the inset is added back.
                    val ix = insetPx + IntervalBar.x(marker, shares, widths, gapPx.toDouble()).toFloat()
                    drawMarker(ix, markerFill, markerRing)
                }
            }
            }
    )
}

/**
 * Builds the segments from [template] and [pb5kSeconds] and renders them.
 */
@Composable
fun IntervalBarView(
    template: WorkoutTemplate,
    pb5kSeconds: Int?,
    modifier: Modifier = Modifier,
    height: Dp = AppTheme.Bar.height,
    channel: Boolean = false,
    marker: Double? = null,
    dimAhead: Boolean = false,
    gap: Dp? = null,
    style: IntervalBarStyle = IntervalBarStyle.InkBlocks,
) {
    // Remembering the list keeps the same instance across recompositions, so the inner
    // remember(segments) doesn't recompute shares.
    IntervalBarView(
        segments = remember(template, pb5kSeconds) { IntervalBar.steps(template, pb5kSeconds) },
        modifier = modifier,
        height = height,
        channel = channel,
        marker = marker,
        dimAhead = dimAhead,
        gap = gap,
        style = style,
    )
}

/**
 * The soft halo: the segment's own colour blurred outward, drawn on the native canvas.
 */
private fun DrawScope.drawGlow(color: Color, bounds: Rect, radius: CornerRadius, blur: Float) {
    val paint = Paint().apply {
        isAntiAlias = true
        this.color = color.toArgb()
        // The mask blur is twice the glow radius.
        maskFilter = BlurMaskFilter(2f * blur, BlurMaskFilter.Blur.NORMAL)
    }
    // Drawn on the framework canvas because the blur is a BlurMaskFilter on a framework Paint.
    drawContext.canvas.nativeCanvas.drawRoundRect(
        bounds.left, bounds.top, bounds.right, bounds.bottom,
        radius.x, radius.y, paint,
    )
}

/** One segment's fill: a rest block, a hatch, or the body with its highlight. */
private fun DrawScope.segmentFill(segment: IntervalBar.Segment, color: Color, bounds: Rect, lit: Boolean, alpha: Float, paint: SegmentPaint) {
    // Ink blocks without their own fill draw a flat block only, with no hatch and no highlight.
    if (paint.style == IntervalBarStyle.InkBlocks && segment.fill == null) {
        when (segment.band) {
            IntensityBand.Hatched -> {
                // The rest block sits on the bottom edge and is never taller than the segment.
                val h = paint.restHeight.coerceAtMost(bounds.bottom - bounds.top)
                drawRoundRect(color = paint.restInk, topLeft = Offset(bounds.left, bounds.bottom - h), size = Size(bounds.right - bounds.left, h), cornerRadius = paint.radius, alpha = alpha)
            }
            IntensityBand.Unplaceable -> drawRect(color = paint.unplacedInk, topLeft = bounds.topLeft, size = bounds.size, alpha = alpha)
            else -> drawRect(color = color, topLeft = bounds.topLeft, size = bounds.size, alpha = alpha)
        }
        return
    }
    if (segment.fill == null && segment.band == IntensityBand.Hatched) {
        drawRect(color = paint.hatchInk, topLeft = bounds.topLeft, size = bounds.size, alpha = alpha * AppTheme.Control.hatchGround)
        // Draw in the segment's own origin, so the hatch lines use local coordinates.
        translate(bounds.left, bounds.top) {
            drawHatchPattern(color = paint.hatchInk, alpha = alpha * AppTheme.Control.hatchInk, extent = bounds.size)
        }
        return
    }
    drawRect(color = color, topLeft = bounds.topLeft, size = bounds.size, alpha = alpha)
    // A lit strip along the top edge.
    if (lit && (segment.fill != null || segment.band.isPlaced)) {
        drawRect(color = paint.highlight, topLeft = bounds.topLeft, size = Size(bounds.right - bounds.left, paint.highlightPx))
    }
}

/** A tick inside a contrasting ring, centred vertically on the bar and overhanging it. */
private fun DrawScope.drawMarker(cx: Float, fill: Color, ring: Color) {
    val lineWidth = AppTheme.Bar.markerWidth.toPx()
    val halo = AppTheme.Bar.markerRing.toPx()
    val overhang = AppTheme.Bar.markerOverhang.toPx()
    drawRoundRect(
        color = ring,
        topLeft = Offset(cx - (lineWidth + 2 * halo) / 2, (size.height - (size.height + 2 * overhang)) / 2 - halo),
        size = Size(lineWidth + 2 * halo, size.height + 2 * overhang + 2 * halo),
        cornerRadius = CornerRadius((lineWidth + 2 * halo) / 2),
    )
    drawRoundRect(
        color = fill,
        topLeft = Offset(cx - lineWidth / 2, (size.height - (size.height + 2 * overhang)) / 2),
        size = Size(lineWidth, size.height + 2 * overhang),
        cornerRadius = CornerRadius(lineWidth / 2),
    )
}

/** The lit fraction of segment [index] given the marker, when [dimAhead] is set. */
private fun litFraction(index: Int, shares: List<Double>, marker: Double?, dimAhead: Boolean): Double {
    // Without dimming, without a marker, or for an index past the shares, the segment counts as
    // fully lit.
    if (!dimAhead || marker == null || index !in shares.indices) return 1.0
    val start = shares.take(index).sum()
    val share = shares[index]
    // A zero share can't be divided by, so it is either fully lit or fully dark depending on
    // whether the marker has reached its start.
    if (share <= 0.0) return if (marker >= start) 1.0 else 0.0
    // Marker is in share units. With shares [0.25, 0.5, 0.25] and marker 0.5, segment 1 starts at
    // 0.25 and is (0.5 - 0.25) / 0.5 = half lit; segment 0 is clamped to 1 and segment 2 to 0.
    return ((marker - start) / share).coerceIn(0.0, 1.0)
}

/**
 * Draws [block] in grayscale when [active], for a drained bar.
 */
private fun DrawScope.desaturated(active: Boolean, bounds: Rect, block: DrawScope.() -> Unit) {
    if (!active) {
        block()
        return
    }
    val canvas = drawContext.canvas
    // Compose Paint, qualified because android.graphics.Paint is imported for the glow.
    val paint = androidx.compose.ui.graphics.Paint().apply {
        colorFilter = ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(0f) })
    }
    // Everything in [block] lands in one layer, and the saturation filter is applied to it as a
    // whole when restored.
    canvas.saveLayer(bounds, paint)
    block()
    canvas.restore()
}

/**
 * Fills [extent] with diagonal stripes. [stripe] and [period] are scaled by √2 so they measure
 * across the stripes rather than along the x axis.
 */
fun DrawScope.drawHatchPattern(
    color: Color,
    stripe: Float = AppTheme.Bar.hatchStripe.toPx(),
    period: Float = AppTheme.Bar.hatchPeriod.toPx(),
    alpha: Float = 1f,
    extent: Size = size,
) {
    // A zero period would make the loop below never advance, and an empty extent has nothing to
    // fill.
    if (extent.width <= 0f || extent.height <= 0f || period <= 0f) return
    val sqrt2 = kotlin.math.sqrt(2f)
    // For example, a 2px stripe spans about 2.83px along x at 45 degrees.
    val line = stripe * sqrt2          // horizontal width of one stripe
    val step = period * sqrt2          // horizontal distance between stripes
    val top = extent.height
    val path = Path()
    // The path overshoots [extent] on both sides so every corner is covered; nothing here clips
    // the extra stripes.
    var x = -top - step
    while (x < extent.width + top) {
        path.moveTo(x, top)
        path.lineTo(x + top, 0f)
        path.lineTo(x + top + line, 0f)
        path.lineTo(x + line, top)
        path.close()
        x += step
    }
    drawPath(path, color = color, alpha = alpha)
}
