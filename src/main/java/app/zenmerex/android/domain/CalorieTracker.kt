package app.zenmerex.android.domain

import kotlin.math.max

/** Accumulates calories from a calories-per-hour rate sampled over time. */
class CalorieTracker {
    /** Running total; [calories] rounds it half away from zero. */
    var total: Double = 0.0
        private set
    private var lastAt: Double? = null

    val calories: Int get() = Rounding.halfAwayFromZeroToInt(total)

    fun reset() { total = 0.0; lastAt = null }

    /**
     * Credits the interval since the previous sample at [caloriesPerHour];
     * intervals that are not positive or longer than [maxGap] are skipped.
     */
    fun record(caloriesPerHour: Double, atSeconds: Double, maxGap: Double = 5.0) {
        val prev = lastAt
        lastAt = atSeconds
        // The first sample only sets the time base and credits nothing.
        if (prev == null) return
        val dt = atSeconds - prev
        // Backward or repeated timestamps and long gaps credit nothing but still move the time
        // base.
        if (dt <= 0 || dt > maxGap) return
        // Negative rates count as zero. For example, 600 kcal/h over 2 s adds 600 * 2 / 3600 ≈
        // 0.33.
        total += max(0.0, caloriesPerHour) * dt / 3600.0
    }
}
