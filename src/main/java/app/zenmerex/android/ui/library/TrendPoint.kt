package app.zenmerex.android.ui.library

import java.time.Instant

/** One valued point on the workout trend chart. */
data class TrendPoint(
    val id: String,
    val date: Instant,
    /** Zone bucket of the point, or null when there is none. */
    val zone: String? = null,
    val value: Double,
    /** a saved (non-current) version. */
    val isOlderVersion: Boolean = false,
    /** a partial result. */
    val isPartial: Boolean = false,
)
