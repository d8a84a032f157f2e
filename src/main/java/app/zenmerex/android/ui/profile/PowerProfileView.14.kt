package app.zenmerex.android.ui.profile

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import app.zenmerex.android.domain.PowerProfileFormat
import app.zenmerex.android.domain.Rounding
import app.zenmerex.android.sync.PowerProfile
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.max

@Composable
fun StrengthsExample(strengths: List<PowerProfile.Strength>, model: PowerProfile.Model, modifier: Modifier = Modifier) {
    // The single representative point: a 5-minute best, else the biggest deviation.
    val example = strengths.firstOrNull { it.seconds == 300 } ?: strengths.maxByOrNull { abs(it.fraction) }
    val modelInk = AppTheme.Palette.inkMuted
    val ink = AppTheme.Palette.textPrimary
    val go = AppTheme.Palette.go
    // The time range comes from the first and last entries, so the list is read as ordered by
    // seconds. With no bests it falls back to 30 s–1 h.
    val t0 = strengths.firstOrNull()?.seconds?.toDouble() ?: 30.0
    val t1 = strengths.lastOrNull()?.seconds?.toDouble() ?: 3600.0
    Box(
        modifier
            .clearAndSetSemantics {
                // This replaces the children's semantics, so the legend text is not read out
                // separately.
                contentDescription = "A line through your bests, with " +
                    "one best and its distance from the line"
            }
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // The bottom 16 dp is left free for the duration labels.
            val w = size.width; val h = size.height - 16.dp.toPx()
            val all = strengths.flatMap { listOf(it.watts, it.expected) }
            // The 10 W padding on each side keeps hi − lo at least 20, so sy never divides by
            // zero. With no bests the axis falls back to 150–400 W.
            val hi = (all.maxOrNull() ?: 400.0) + 10.0
            val lo = (all.minOrNull() ?: 150.0) - 10.0
            // Time is plotted on a log scale inside 8 dp side margins; with t0 = 30 and t1 = 3600,
            // a 300 s best lands at ln 10 / ln 120 ≈ 0.48 of the width. The 0.0001 floor keeps a
            // single best, where t0 equals t1, from dividing by zero.
            fun sx(t: Double) = (((ln(t) - ln(t0)) / max(0.0001, ln(t1) - ln(t0))).toFloat()) * (w - 2 * 8.dp.toPx()) + 8.dp.toPx()
            fun sy(v: Double) = 18.dp.toPx() + (((hi - v) / (hi - lo)).toFloat()) * (h - 24.dp.toPx())
            // The expected line, quiet and dashed.
            val line = Path()
            var t = t0; var first = true
            // The 0.1 % slack keeps a step that lands just past t1. The dashed line can still stop
            // up to 4 % short of t1.
            while (t <= t1 * 1.001) {
                if (first) { line.moveTo(sx(t), sy(model.at(t))); first = false } else line.lineTo(sx(t), sy(model.at(t)))
                // Steps of 4 % give about 122 points from 30 s to 1 h.
                t *= 1.04
            }
            drawPath(line, color = modelInk, style = Stroke(width = 1.5.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 4.dp.toPx()))))
            // Your bests; the example gets the go colour.
            for (s in strengths) {
                // The match is by seconds, so every best with the example's duration is
                // highlighted.
                val isHere = example?.seconds == s.seconds
                drawCircle(color = if (isHere) go else ink, radius = (if (isHere) 6f else 3.5f).dp.toPx(), center = Offset(sx(s.seconds.toDouble()), sy(s.watts)))
            }
            // The distance, measured: a thin vertical rule between the example best and the line.
            example?.let { e ->
                val x = sx(e.seconds.toDouble())
                drawLine(color = ink, start = Offset(x, sy(e.watts)), end = Offset(x, sy(e.expected)), strokeWidth = 1.2.dp.toPx())
            }
        }
        // Legend for the example point.
        example?.let {
            Row(Modifier.align(Alignment.TopCenter), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro)) {
                Box(Modifier.size(8.dp).clip(CircleShape).background(go))
                AppText(exampleKey(it), style = AppTheme.Typography.caption2, color = AppTheme.Palette.textSecondary, maxLines = 1, softWrap = false)
            }
        }
        Row(Modifier.align(Alignment.BottomCenter).fillMaxWidth(), verticalAlignment = Alignment.Top) {
            AppText(PowerProfileFormat.duration(t0.toInt()), style = AppTheme.Typography.caption2, color = AppTheme.Palette.inkFaint)
            Spacer(Modifier.weight(1f))
            AppText(PowerProfileFormat.duration(t1.toInt()), style = AppTheme.Typography.caption2, color = AppTheme.Palette.inkFaint)
        }
    }
}

fun exampleKey(e: PowerProfile.Strength): String {
    // A fraction of 0.127 gives "+13 %"; −0.004 rounds to 0 and shows as "+0 %".
    val pct = Rounding.halfAwayFromZeroToInt(e.fraction * 100)
    return "your ${PowerProfileFormat.duration(e.seconds)} best, ${if (pct >= 0) "+" else "−"}${abs(pct)} % from the line"
}
