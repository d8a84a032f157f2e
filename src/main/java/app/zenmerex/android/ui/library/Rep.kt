package app.zenmerex.android.ui.library

import app.zenmerex.android.domain.IntensityBand

/**
 * File-private, so only this file can use it; seconds and metres may be absent.
 */
private class Rep(
    val index: Int,
    val watts: Int,
    val seconds: Double?,
    val metres: Double?,
    val band: IntensityBand,
)
