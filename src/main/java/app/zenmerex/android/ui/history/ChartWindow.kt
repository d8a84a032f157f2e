package app.zenmerex.android.ui.history

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Hoisted chart x-range, held in snapshot state like [ChartScrub]; null means no explicit range.
 */
class ChartWindow(range: ClosedFloatingPointRange<Double>? = null) {
    /**
     * Assign a whole new range to update it; readers recompose on each write.
     */
    var range by mutableStateOf(range)
}
