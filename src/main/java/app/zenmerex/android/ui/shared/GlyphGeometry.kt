package app.zenmerex.android.ui.shared

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.graphics.vector.VectorGroup
import androidx.compose.ui.graphics.vector.VectorPath
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import kotlin.math.roundToInt

/**
 * An [ImageVector] glyph baked into absolutely positioned **Path** geometry: the vector's paths
 * are scaled into a box sized from the text style, and the stroke width is derived from the font
 * weight, so glyphs rendered at the same style share the same stroke metrics.
 */
class GlyphGeometry private constructor(
    /** Box size in whole pixels: the ink box plus [AppTheme.Control.glyphMargin] font-heights on each side. */
    val boxWidth: Dp,
    val boxHeight: Dp,
    val scale: Float,
    val strokeUnits: Float,
    val originX: Float,
    val originY: Float,
    val paths: List<GlyphPath>,
    val inkWidth: Float,
    val inkHeight: Float,
) {
    companion object {
        /**
         * HashMap is not thread-safe, so every access is synchronized on this map.
         */
        private val parsed = HashMap<ImageVector, Pair<List<GlyphPath>, Rect>>()

        /**
         * Every path in [vector] with its stroke cap and join, plus their union bounds (the
         * viewport when there are no paths). A path whose bounds are enclosed by another path's
         * bounds is marked [GlyphPath.knockout]. Results are cached per vector.
         */
        internal fun paths(vector: ImageVector): Pair<List<GlyphPath>, Rect> = synchronized(parsed) {
            parsed.getOrPut(vector) {
                val collected = mutableListOf<GlyphPath>()
                collect(vector.root, collected)
                val bounds = collected.map { it.path.getBounds() }
                val marked = collected.mapIndexed { index, glyph ->
                    val isHole = bounds.indices.any { other ->
                        other != index && encloses(bounds[other], bounds[index])
                    }
                    // The knockout copy shares the parsed Path.
                    if (isHole) GlyphPath(glyph.path, glyph.cap, glyph.join, knockout = true) else glyph
                }
                val union = bounds.reduceOrNull { union, one ->
                    Rect(
                        minOf(union.left, one.left), minOf(union.top, one.top),
                        maxOf(union.right, one.right), maxOf(union.bottom, one.bottom),
                    )
                } ?: Rect(0f, 0f, vector.viewportWidth, vector.viewportHeight)
                marked to union
            }
        }

        private fun encloses(outer: Rect, inner: Rect): Boolean {
            val eps = 0.5f
            val outerArea = (outer.right - outer.left) * (outer.bottom - outer.top)
            val innerArea = (inner.right - inner.left) * (inner.bottom - inner.top)
            // A strictly larger area stops two paths with equal bounds from marking each other.
            // eps tolerates half a viewport unit of overhang at each edge.
            return outerArea > innerArea &&
                outer.left <= inner.left + eps && outer.top <= inner.top + eps &&
                outer.right >= inner.right - eps && outer.bottom >= inner.bottom - eps
        }

        private fun collect(group: VectorGroup, into: MutableList<GlyphPath>) {
            for (node in group) when (node) {
                is VectorPath -> into += GlyphPath(
                    path = PathParser().addPathNodes(node.pathData).toPath(),
                    cap = node.strokeLineCap,
                    join = node.strokeLineJoin,
                )
                is VectorGroup -> collect(node, into)
            }
        }

        /**
         * Bakes [vector] so that its ink box (stroke included) spans [ink] times the font size
         * along its longer axis, with the stroke width given by [stem] for the font's weight.
         */
        internal fun of(vector: ImageVector, font: TextStyle, ink: Float, density: Density): GlyphGeometry {
            val (paths, union) = paths(vector)
            // fontSize goes through dp so the font scale applies before the pixel conversion.
            val fontPx = with(density) { font.fontSize.toDp().toPx() }
            val origin = fontPx * stem(font.fontWeight)
            val target = fontPx * ink
            val span = maxOf(union.right - union.left, union.bottom - union.top).coerceAtLeast(1f)
            // The stroke adds half its width on each side, so the path itself spans the target
            // minus one stroke. With fontPx 40, stem 0.1, ink 0.8 and a 20×10 union, origin is 4,
            // target 32, scale 1.4 and the ink box 32×18. The floors on span and scale avoid
            // dividing by zero and keep scale positive when the stroke alone reaches the target.
            val scale = ((target - origin) / span).coerceAtLeast(0.01f)
            val width = origin + (union.right - union.left) * scale
            val height = origin + (union.bottom - union.top) * scale
            val pad = fontPx * AppTheme.Control.glyphMargin
            // Rounding happens before the origins are computed, so the rounding slack is split
            // evenly on both sides.
            val boxW = (width + 2 * pad).roundToInt()
            val boxH = (height + 2 * pad).roundToInt()
            return with(density) {
                // strokeUnits is the pixel stroke width expressed in viewport units, 4 / 1.4 ≈
                // 2.86 in the example above.
                GlyphGeometry(
                    boxWidth = boxW.toDp(),
                    boxHeight = boxH.toDp(),
                    scale = scale,
                    strokeUnits = origin / scale,
                    // Centre the ink in the rounded box, inset by half a stroke so the stroke
                    // stays inside the ink box.
                    originX = (boxW - width) / 2f + origin / 2f - union.left * scale,
                    originY = (boxH - height) / 2f + origin / 2f - union.top * scale,
                    paths = paths,
                    inkWidth = width,
                    inkHeight = height,
                )
            }
        }

        /** Stroke width in font-size units, interpolated between the regular and bold stems. */
        internal fun stem(weight: FontWeight?): Float {
            val w = (weight ?: FontWeight.Normal).weight
                .coerceIn(FontWeight.Normal.weight, FontWeight.Bold.weight)
            // A null weight counts as Normal, and weights outside Normal..Bold are clamped so t
            // stays in 0..1. Weight 600 gives t = 200/300 ≈ 0.67.
            val t = (w - FontWeight.Normal.weight).toFloat() /
                (FontWeight.Bold.weight - FontWeight.Normal.weight)
            return AppTheme.Control.glyphStemRegular +
                (AppTheme.Control.glyphStemBold - AppTheme.Control.glyphStemRegular) * t
        }
    }
}
