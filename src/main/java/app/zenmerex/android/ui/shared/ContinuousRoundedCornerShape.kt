package app.zenmerex.android.ui.shared

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection

/**
 * A rounded corner with **continuous (squircle-like) curvature**, as opposed to Compose's default
 * tangent-circle corners ([androidx.compose.foundation.shape.RoundedCornerShape]), which meet the
 * straight sides at a visible join.
 *
 * Each corner is drawn as three cubics: one easing off the edge into a knee, one rounding the bend,
 * and one easing back onto the other edge. The curve leaves each edge [TAIL]·[radius] from the
 * corner, or at the middle of a side that is too short for that.
 */
class ContinuousRoundedCornerShape(val radius: Dp) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val r = with(density) { radius.toPx() }
        val corners = continuousCorners(size.width, size.height, r)
            ?: return Outline.Rectangle(Rect(0f, 0f, size.width, size.height))

        val path = Path()
        corners.forEachIndexed { index, c ->
            if (index == 0) path.moveTo(c[0], c[1]) else path.lineTo(c[0], c[1])
            path.cubicTo(c[2], c[3], c[4], c[5], c[6], c[7])
            path.cubicTo(c[8], c[9], c[10], c[11], c[12], c[13])
            path.cubicTo(c[14], c[15], c[16], c[17], c[18], c[19])
        }
        // Closing draws the right edge from the last corner's end back to the first start.
        path.close()
        return Outline.Generic(path)
    }

    /**
     * Equality rests on radius alone, since the outline depends only on it and the size.
     */
    override fun equals(other: Any?) = other is ContinuousRoundedCornerShape && other.radius == radius
    override fun hashCode() = radius.hashCode()
    override fun toString() = "ContinuousRoundedCornerShape(radius = $radius)"

    companion object {
        // All distances are fractions of the corner radius, measured from the corner point.
        // The on-edge controls go from the TIGHT values (half-side no longer than r) to the full
        // ON_EDGE_1/ON_EDGE_2 values (half-side at least TAIL·r).
        const val TAIL = 1.528665f                 // where the curve leaves the straight edge
        private const val ON_EDGE_1 = 0.868407f    // near on-edge control
        private const val ON_EDGE_1_TIGHT = 0.820f
        private const val ON_EDGE_2 = 1.08849f     // far on-edge control
        private const val ON_EDGE_2_TIGHT = 0.960f
        private const val KNEE_ALONG = 0.631494f   // knee between the edge cubic and the bend: along the edge
        private const val KNEE_IN = 0.074911f      // knee: inset from the edge
        private const val MID_ALONG = 0.372824f    // bend controls: along the edge
        private const val MID_IN = 0.16906f        // bend controls: inset from the edge

        /**
         * The four corners of a [width]×[height] rect, each as 20 floats: the start point followed
         * by three cubics (two control points and an end point each). [radius] is clamped to half
         * the shorter side; returns null when there is nothing left to round.
         */
        fun continuousCorners(width: Float, height: Float, radius: Float): List<FloatArray>? {
            // Clamping to half the shorter side keeps half/r at least 1 in axis. A zero or
            // negative size or radius leaves nothing to round.
            val safeR = radius.coerceAtMost(minOf(width, height) / 2f)
            if (safeR <= 0f || width <= 0f || height <= 0f) return null
            // Corners run clockwise on screen from bottom-right. Each corner's first edge uses the
            // axis of the side it lies on, so the right and left edges take the height.
            val vertical = axis(safeR, height / 2f)
            val horizontal = axis(safeR, width / 2f)
            // (corner x, corner y, direction along the edge the curve starts on, direction along
            // the edge it ends on), in path winding order.
            return listOf(
                corner(safeR, width, height, 0f, -1f, -1f, 0f, vertical, horizontal),
                corner(safeR, 0f, height, 1f, 0f, 0f, -1f, horizontal, vertical),
                corner(safeR, 0f, 0f, 0f, 1f, 1f, 0f, vertical, horizontal),
                corner(safeR, width, 0f, -1f, 0f, 0f, 1f, horizontal, vertical),
            )
        }

        /** On-edge distances for a side of half-length [half]: (curve start, near control, far control). */
        private fun axis(r: Float, half: Float): FloatArray {
            // 0.52866495 is TAIL − 1 and the two slopes are the full-minus-tight gaps, so k is 0
            // at half = r and 1 at half = TAIL·r. With r = 10, half 20 gives start 15.29 and
            // controls 8.68 and 10.88, while half 10 gives start 10 and controls 8.2 and 9.6.
            val k = (((half / r - 1f) / 0.52866495f).coerceIn(0f, 1f))
            return floatArrayOf(
                (TAIL * r).coerceAtMost(half), // never past the middle of the side
                (ON_EDGE_1_TIGHT + 0.04840702f * k) * r,
                (ON_EDGE_2_TIGHT + 0.12849003f * k) * r,
            )
        }

        private fun corner(
            r: Float, cx: Float, cy: Float,
            ax: Float, ay: Float, bx: Float, by: Float,
            along: FloatArray, inset: FloatArray,
        ): FloatArray {
            fun pt(a: Float, b: Float) = floatArrayOf(cx + ax * a + bx * b, cy + ay * a + by * b)

            // These are ten points mirrored across the corner's diagonal. The first cubic heads
            // toward the corner, so its far control comes before the near one, and the last cubic
            // heads outward, so it goes near, far, then start.
            val base = listOf(
                pt(along[0], 0f),
                pt(along[2], 0f),
                pt(along[1], 0f),
                pt(r * KNEE_ALONG, r * KNEE_IN),
                pt(r * MID_ALONG, r * MID_IN),
                pt(r * MID_IN, r * MID_ALONG),
                pt(r * KNEE_IN, r * KNEE_ALONG),
                pt(0f, inset[1]),
                pt(0f, inset[2]),
                pt(0f, inset[0]),
            )
            val out = FloatArray(20)
            base.forEachIndexed { i, p ->
                out[i * 2] = p[0]
                out[i * 2 + 1] = p[1]
            }
            return out
        }
    }
}
