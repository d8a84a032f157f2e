package app.zenmerex.android.ui.live

import java.time.LocalTime

/// The running totals of a live session.
public data class SessionTotals(
    public val elapsedSeconds: Double = 0.0,
    public val activeSeconds: Double = 0.0,
    public val metres: Double = 0.0,
    public val avgWatts: Int = 0,
    public val avgHR: Int = 0,
    public val calories: Int = 0,
    public val isPaused: Boolean = false,
    /// The time of day, if known.
    public val timeOfDay: LocalTime? = null,
)
