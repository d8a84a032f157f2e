package app.zenmerex.android.ui.profile

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.zenmerex.android.sync.PowerProfile
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import kotlin.math.max

@Composable
fun PowerCurveView(
    profile: PowerProfile,
    benchmark: Int?,
    reading: Int?,
    onReading: (Int?) -> Unit,
    modifier: Modifier = Modifier,
    showsModel: Boolean = true,
    showsAxis: Boolean = true,
    height: Dp = 220.dp,
    interactive: Boolean = true,
) {
    val points = profile.points
    val curve = profile.model?.curve.orEmpty()
    // Points and the model curve share one vertical range, so the dashed fit stays in scale with
    // the measured points.
    val allWatts = points.map { it.watts } + curve.map { it.watts }
    val loW = allWatts.minOrNull()
    val hiW = allWatts.maxOrNull()
    val (lo, hi) = if (loW != null && hiW != null) {
        // The padding is 8% of the span with a floor of 10 W, so a flat profile still gets a
        // non-zero range and yOf never divides by zero. For example, 200–400 W pads by 16 to give
        // 184–416.
        val pad = max(10.0, (hiW - loW) * 0.08)
        (loW - pad) to (hiW + pad)
    } else 100.0 to 400.0
    val grid = AppTheme.Palette.hairlineWash
    val faint = AppTheme.Palette.inkFaint.copy(alpha = AppTheme.Palette.inkFaint.alpha * 0.35f)
    val accentive = AppTheme.Palette.inkMuted
    val ink = AppTheme.Palette.textPrimary
    // There is one colour per segment, taken from the midpoint watts of its two ends. The list is
    // empty when there are fewer than two points.
    val segments = (1 until points.size).map { i ->
        bandColour((points[i - 1].watts + points[i].watts) / 2, benchmark)
    }
    val density = LocalDensity.current

    Column(
        modifier = modifier.semantics { contentDescription = "Best power for each duration" },
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
        horizontalAlignment = Alignment.Start,
    ) {
        BoxWithConstraints(modifier = Modifier.fillMaxWidth().height(height)) {
            val w = with(density) { maxWidth.toPx() }
            val hPx = with(density) { maxHeight.toPx() }
            fun yOf(watts: Double): Float {
                val f = (watts - lo) / (hi - lo)
                // Canvas y grows downward, so lo maps to hPx (the bottom) and hi maps to 0. Values
                // outside the range are clamped to the edges.
                return (hPx * (1 - f)).toFloat().coerceIn(0f, hPx)
            }

            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(maxHeight)
                    .clearAndSetSemantics { }
                    .then(
                        if (interactive) Modifier.scrubGesture(w, onReading) else Modifier
                    ),
            ) {
                // The baseline is inset by one pixel so the 1-pixel line is not clipped at the
                // canvas bottom.
                val baseline = size.height - 1f
                drawLine(
                    grid,
                    start = Offset(0f, baseline),
                    end = Offset(size.width, baseline),
                    strokeWidth = 1f,
                )

                for (i in points.indices) {
                    val p = points[i]
                    val x = xOf(p.duration, w)
                    val y = yOf(p.watts)
                    if (i > 0) {
                        val prev = points[i - 1]
                        drawLine(
                            segments[i - 1],
                            start = Offset(xOf(prev.duration, w), yOf(prev.watts)),
                            end = Offset(x, y),
                            strokeWidth = 2.dp.toPx(),
                            cap = StrokeCap.Round,
                        )
                    }
                }
                // Dots are drawn in a separate pass after every segment, so lines never paint over
                // them.
                for (i in points.indices) {
                    val p = points[i]
                    val x = xOf(p.duration, w)
                    val y = yOf(p.watts)
                    drawCircle(ink, radius = 3.dp.toPx(), center = Offset(x, y))
                }

                // Model curve: dashed overlay, only shown when a fit exists.
                if (showsModel && curve.isNotEmpty()) {
                    val dash = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx()))
                    for (i in 1 until curve.size) {
                        val a = curve[i - 1]
                        val b = curve[i]
                        drawLine(
                            accentive,
                            start = Offset(xOf(a.duration, w), yOf(a.watts)),
                            end = Offset(xOf(b.duration, w), yOf(b.watts)),
                            strokeWidth = 1.dp.toPx(),
                            pathEffect = dash,
                        )
                    }
                }

                // The cursor is drawn only when the reading exactly matches the duration of a
                // measured point.
                if (reading != null && points.any { it.duration == reading.toDouble() }) {
                    val rx = xOf(reading.toDouble(), w)
                    drawLine(ink.copy(alpha = 0.3f), Offset(rx, 0f), Offset(rx, size.height), strokeWidth = 1f)
                }
            }
        }

        if (showsAxis) {
            BoxWithConstraints(modifier = Modifier.fillMaxWidth().height(14.dp).clearAndSetSemantics { }) {
                val w = with(density) { maxWidth.toPx() }
                for ((t, label) in listOf(10.0 to "10 s", 60.0 to "1 min", 300.0 to "5 min", 1200.0 to "20 min", 3600.0 to "1 h")) {
                    // The width starts at 0 until the label is measured. On the first frame, the
                    // label's left edge sits on its centre.
                    var labelWidth by remember { mutableStateOf(0) }
                    // The last label hugs the right edge; the others centre on their tick, kept inside the row.
                    val centre = when (t) {
                        3600.0 -> w - with(density) { 8.dp.toPx() }
                        else -> {
                            xOf(t, w).coerceIn(with(density) { 16.dp.toPx() }, w - with(density) { 24.dp.toPx() })
                        }
                    }
                    AppText(
                        text = label,
                        style = AppTheme.Typography.caption2,
                        color = AppTheme.Palette.inkFaint,
                        maxLines = 1,
                        softWrap = false,
                        modifier = Modifier
                            .offset(x = with(density) { (centre - labelWidth / 2f).toDp() })
                            .then(Modifier.onWidth { labelWidth = it }),
                    )
                }
            }
        }

    }
}
