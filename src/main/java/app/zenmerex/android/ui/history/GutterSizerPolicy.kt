package app.zenmerex.android.ui.history

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

/** Measures each child with its minimum width and height cleared and reports the widest child's width
 * at zero height; nothing is placed. Used to probe the gutter width. */
internal val GutterSizerPolicy = object : MeasurePolicy {
  override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
    // Clearing the minimums lets each child report its natural width; with no children the
    // reported width is 0.
    val widths = measurables.map { it.measure(constraints.copy(minWidth = 0, minHeight = 0)) }.maxOfOrNull { it.width } ?: 0
    return layout(widths, 0) {}
  }
}
