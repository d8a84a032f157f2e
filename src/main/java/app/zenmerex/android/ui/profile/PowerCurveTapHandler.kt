package app.zenmerex.android.ui.profile

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput

import app.zenmerex.android.sync.PowerProfile

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln

/**
 * Drag / tap handler that maps a horizontal pixel position to the nearest
 * profile duration (snapped in logarithmic time so each "decade" occupies
 * roughly equal width along the x-axis). Reports null when there are no points.
 */
private class PowerCurveTapHandler(
    private val wPx: Float,
    private val onReading: (Int?) -> Unit,
    private val points: List<PowerProfile.Point>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            val down = awaitFirstDown()
            read(down.position.x)
            // Track moves until every pointer is released.
            while (true) {
                val event = awaitPointerEvent()
                for (change in event.changes) {
                    read(change.position.x)
                    change.consume()
                }
                // The gesture ends only once every pointer is up, so lifting one finger keeps
                // tracking the rest.
                if (event.changes.none { it.pressed }) break
            }
        }
    }

    private fun read(pointerX: Float) {
        val lo = ln(5.0)
        val hi = ln(3600.0)
        // Clamping means a drag past either edge reads 5 s or 3600 s rather than a time outside
        // that range.
        val frac = (pointerX.coerceIn(0f, wPx) / wPx).toDouble()
        // Interpolating the log of time maps position to seconds, e.g. frac 0.5 gives sqrt(5 *
        // 3600), about 134 s.
        val t = exp(lo + frac * (hi - lo))
        // Distance is measured as a log ratio, so 10 s and 20 s are equally far from about 14.1 s.
        // With no points the result is null.
        val nearest = points.minByOrNull { abs(ln(it.seconds.toDouble() / t)) }
        onReading(nearest?.seconds)
    }
}

/** Scrubbing over a curve [wPx] wide: reports the nearest of [points] while a finger is down. */
internal fun Modifier.scrubGesture(wPx: Float, onReading: (Int?) -> Unit, points: List<PowerProfile.Point>): Modifier =
    pointerInput(wPx, points, onReading, block = PowerCurveTapHandler(wPx, onReading, points))
