package app.zenmerex.android.ui.library

import androidx.compose.ui.graphics.Color

/**
 * A marker on a time bar: [share] is its fraction of the bar, [label] an optional caption and
 * [tint] its color.
 */
data class LeaderGap(
    val share: Double,
    val label: String?,
    val tint: Color,
)
