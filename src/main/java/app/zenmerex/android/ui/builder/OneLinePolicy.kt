package app.zenmerex.android.ui.builder

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp

/**
 * Lays out three groups of controls (switches, menus, steppers).
 * When the widest member of each non-empty group fits side by side with
 * [gap] between them, everything goes on one line, vertically centred:
 * switches at the start, menus after them, steppers right-aligned.
 * Otherwise the switches take a first line and the menus and steppers
 * share a second one, [lineGap] below it.
 */
internal class OneLinePolicy(
    private val gap: Dp,
    private val lineGap: Dp,
) : MultiContentMeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<List<Measurable>>,
        constraints: Constraints,
    ): MeasureResult {
        // Destructuring needs at least three content groups; any after the third are never
        // measured or placed.
        val (switches, menus, steppers) = measurables
        // Every element is measured without a minimum width or height.
        val loose = constraints.copy(minWidth = 0, minHeight = 0)
        val sw = switches.map { it.measure(loose) }
        val mn = menus.map { it.measure(loose) }
        val st = steppers.map { it.measure(loose) }
        val w = constraints.maxWidth
        val g = gap.roundToPx()
        val groups = listOf(sw, mn, st).filter { it.isNotEmpty() }
        // Only the widest member of each non-empty group counts, plus one gap between groups:
        // widths 100, 80 and 60 with g = 8 give 256.
        val naturalWidth = groups.sumOf { group -> group.maxOf { it.width } } + (groups.size - 1) * g
        return if (naturalWidth <= w) {
            val h = maxOf(maxHeightOf(sw), maxHeightOf(mn), maxHeightOf(st))
            layout(w, h) {
                sw.forEach { it.placeRelative(0, (h - it.height) / 2) }
                // Menus start after the widest switch and its gap, or at 0 when there are no
                // switches.
                var x = if (sw.isEmpty()) 0 else maxWidthOf(sw) + g
                mn.forEach { it.placeRelative(x, (h - it.height) / 2) }
                // Steppers are right-aligned.
                st.forEach { s -> s.placeRelative(w - s.width, (h - s.height) / 2) }
            }
        } else {
            val gapPx = lineGap.roundToPx()
            val second = maxOf(maxHeightOf(mn), maxHeightOf(st))
            // Switches 48 tall, lineGap 8 and a 40 px second line give h = 96, with the second
            // line starting at y = 56.
            val h = maxHeightOf(sw) + gapPx + second
            val top = maxHeightOf(sw) + gapPx
            layout(w, h) {
                sw.forEach { it.placeRelative(0, 0) }
                mn.forEach { it.placeRelative(0, top + (second - it.height) / 2) }
                st.forEach { s -> s.placeRelative(w - s.width, top + (second - s.height) / 2) }
            }
        }
    }

    /**
     * An empty group counts as 0 instead of throwing.
     */
    private fun maxHeightOf(group: List<Placeable>): Int =
        group.maxOfOrNull { it.height } ?: 0

    private fun maxWidthOf(group: List<Placeable>): Int =
        group.maxOfOrNull { it.width } ?: 0
}
