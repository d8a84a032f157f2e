package app.zenmerex.android.ui.profile

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import app.zenmerex.android.sync.PowerProfile
import app.zenmerex.android.ui.shared.drawHatchPattern
import kotlin.math.abs

@Composable
private fun BoxWithConstraintsScope.powerCurveContent(
    density: Density,
    interactive: Boolean,
    points: List<PowerProfile.Point>,
    onReading: (Int?) -> Unit,
    lo: Double,
    hi: Double,
    grid: Color,
    hatch: Color,
    showsModel: Boolean,
    curve: List<PowerProfile.Point>,
    modelInk: Color,
    segmentColours: List<Color>,
    reading: Int?,
    ink: Color,
) {
    // The touch handler runs outside the draw scope, so it needs its own pixel width. The Canvas
    // fills this box, so this width and size.width should match.
    val wPx = with(density) { maxWidth.toPx() }
    Canvas(
        modifier = Modifier
            .fillMaxSize()
            .then(
                if (!interactive) Modifier
                else {
                    // Keyed on points so the handler restarts with the new list when the data
                    // changes. Without the key, scrubbing would keep searching the old points.
                    Modifier.pointerInput(points) {
                        // Picks the measured point closest to the touch position.
                        fun scrub(offset: Offset) {
                            // Returns null when there are no points, which clears the reading.
                            // Only measured points can be picked, so the pin below always finds a
                            // match for a scrubbed value.
                            val nearest = points.minByOrNull { abs(xOf(it.seconds.toDouble(), wPx) - offset.x) }
                            onReading(nearest?.seconds)
                        }
                        // A drag reports a reading when it starts and at every move. Nothing
                        // clears it when the finger lifts, so the last reading stays shown.
                        detectDragGestures(onDragStart = { scrub(it) }) { change, _ -> scrub(change.position) }
                    }
                }
            ),
    ) {
        val w = size.width
        val h = size.height

        // Vertical grid lines at 10 s / 1 min / 5 min / 20 min / 60 min.
        for (t in listOf(10.0, 60.0, 300.0, 20.0 * 60.0, 60.0 * 60.0)) {
            drawLine(
                color = grid,
                start = Offset(xOf(t, w), 0f),
                end = Offset(xOf(t, w), h),
                strokeWidth = 1.dp.toPx(),
            )
        }

        // Past the last measured point (when it is under one hour) the chart is hatched.
        points.lastOrNull()?.seconds?.toDouble()?.let { last ->
            if (last < 60.0 * 60.0) {
                val x0 = xOf(last, w)
                clipRect(left = x0, top = 0f, right = w, bottom = h) {
                    drawHatchPattern(color = hatch, step = 1.dp.toPx())
                }
            }
        }

        // The predicted curve from the model, dashed.
        if (showsModel && curve.size > 1) {
            val path = Path()
            curve.forEachIndexed { i, p ->
                val x = xOf(p.seconds.toDouble(), w)
                val y = yOf(h, lo, hi, p.watts)
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            drawPath(
                path = path,
                color = modelInk,
                style = Stroke(
                    width = 1.5f.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(
                        floatArrayOf(4.dp.toPx(), 4.dp.toPx()),
                    ),
                ),
            )
        }

        // The measured curve, each segment between two points in its own colour.
        for (i in 1 until points.size) {
            // segmentColours needs at least points.size - 1 entries, one for each segment.
            val segColor = segmentColours[i - 1]
            drawLine(
                color = segColor,
                start = Offset(xOf(points[i - 1].seconds.toDouble(), w), yOf(h, lo, hi, points[i - 1].watts)),
                end = Offset(xOf(points[i].seconds.toDouble(), w), yOf(h, lo, hi, points[i].watts)),
                strokeWidth = 3.dp.toPx(),
                cap = StrokeCap.Round,
            )
        }

        // The reading under your finger — a vertical rule and a dot.
        val pin = reading?.let { t -> points.firstOrNull { it.seconds == t } }
        pin?.let { p ->
            val x = xOf(p.seconds.toDouble(), w)
            val y = yOf(h, lo, hi, p.watts)
            drawLine(color = ink, start = Offset(x, 0f), end = Offset(x, h), strokeWidth = 1.dp.toPx())
            drawCircle(color = ink, radius = 5.dp.toPx(), center = Offset(x, y))
        }
    }
}

/**
 * lo maps to the bottom (h) and hi to the top (0). With h = 200, lo = 100, hi = 300 and v = 250, y
 * = 200 - 200 * 0.75 = 50. hi must differ from lo.
 */
private fun yOf(h: Float, lo: Double, hi: Double, v: Double): Float =
    h - h * ((v - lo) / (hi - lo)).toFloat()

// Reports the measured width in pixels whenever the size changes.
private fun Modifier.onWidth(onWidth: (Int) -> Unit): Modifier =
    onSizeChanged { size ->
        onWidth(size.width)
    }
