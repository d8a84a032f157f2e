package app.zenmerex.android.ui.history

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Hoisted scrub time shared by the charts, held in snapshot state.
 */
class ChartScrub(initial: Double? = null) {
    /**
     * Null means no scrub time is set; each write recomposes readers.
     */
    var t by mutableStateOf(initial)
}
