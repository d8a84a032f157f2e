package app.zenmerex.android.ui.live

import androidx.compose.ui.graphics.Color

/** A single styled stat string; when [tint] is set it colours the whole string. */
private class LapStat(
    val value: String,
    val tint: Color? = null,
)
