package app.zenmerex.android.ui.history

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChange
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.ranges.ClosedFloatingPointRange

/**
 * One gesture over the whole chart body. Two or more fingers → a pinch-zoom on the shared time
 * window (centroid's x is the focal point, pinch distance drives the span). Exactly one → a
 * horizontal drag (scrub), claimed only once the motion clears the touch slop; a vertical-dominant
 * motion ends the gesture unclaimed so the parent scroll keeps it.
 */
internal suspend fun PointerInputScope.paneGestureLoop(
  window: ClosedFloatingPointRange<Double>,
  onPinch: (factor: Double, focal: Double, base: ClosedFloatingPointRange<Double>) -> Unit,
  slop: Float,
  onScrub: (x: Float, width: Float) -> Unit,
) {
  var cumulative = Offset.Zero
  var axisDecided = false
  var pinchStart: ClosedFloatingPointRange<Double>? = null
  var cumulativeZoom = 1.0

  awaitEachGesture {
    // requireUnconsumed = false starts the gesture even when a child already consumed the down.
    awaitFirstDown(requireUnconsumed = false)
    // State lives outside the gesture block, so it must be reset for every new gesture.
    cumulative = Offset.Zero
    axisDecided = false
    pinchStart = null
    cumulativeZoom = 1.0
    do {
      val event = awaitPointerEvent()
      val pressed = event.changes.filter { it.pressed }
      if (pressed.isEmpty()) break
      if (pressed.size >= 2) {
        // The window is captured once, at the first multi-finger event, and the zoom is
        // accumulated, so onPinch always gets the total factor against that fixed base.
        val base = pinchStart ?: window.also { pinchStart = it }
        val zoomChange = event.calculateZoom()
        cumulativeZoom *= zoomChange.toDouble()
        val centroid = event.calculateCentroid()
        val w = size.width
        // A zero width would divide by zero, so the focal point falls back to the centre.
        val focal = if (w <= 0) 0.5 else (centroid.x / w).toDouble().coerceIn(0.0, 1.0)
        onPinch(cumulativeZoom, focal, base)
        event.changes.forEach { it.consume() }
      } else {
        val change = pressed.first()
        var shouldProcess = true
        if (!axisDecided) {
          cumulative += change.positionChange()
          // Below the slop nothing is consumed, so the parent can still claim the motion.
          if (hypot(cumulative.x, cumulative.y) < slop) {
            shouldProcess = false
          } else if (abs(cumulative.y) > abs(cumulative.x)) {
            break
          } else {
            axisDecided = true
          }
        }
        if (shouldProcess) {
          change.consume()
          onScrub(change.position.x, size.width.toFloat())
        }
      }
    } while (true)
  }
}
