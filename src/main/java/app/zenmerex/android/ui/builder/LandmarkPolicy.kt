package app.zenmerex.android.ui.builder

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import app.zenmerex.android.domain.StepGrain

/**
 * The grain ruler's strip: each landmark badge is centred over its
 * landmark's position on the track (see [landmarkCentre]) instead of
 * sitting in even columns, and vertically centred in the strip.
 * Badges may overlap when the track is narrow.
 */
internal class LandmarkPolicy(
    private val marks: List<StepGrain.Landmark>,
    private val thumb: Dp,
    private val margin: Dp,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // Min-free: the badges are measured without a minimum width.
        val badges = measurables.map { it.measure(constraints.copy(minWidth = 0)) }
        // The strip fills the maximum size, so both bounds must be finite.
        val w = constraints.maxWidth
        val h = constraints.maxHeight
        return layout(w, h) {
            badges.forEachIndexed { i, badge ->
                val cx = landmarkCentre(marks[i].at, w, thumb.roundToPx(), margin.roundToPx())
                // A 40 px badge centred at 100 is placed at x = 80.
                badge.place(cx - badge.width / 2, (h - badge.height) / 2)
            }
        }
    }
}
