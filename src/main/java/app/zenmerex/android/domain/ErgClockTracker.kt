package app.zenmerex.android.domain

/**
 * The erg's timer resets, each reset showing as a drop in the sampled reading. Accumulating the
 * pre-drop total on every drop keeps the elapsed time monotonic across resets.
 */
class ErgClockTracker {
    /**
     * Sum of the last readings seen before each drop.
     */
    var offsetSeconds: Double = 0.0
        private set
    var lastObservedSeconds: Double = 0.0
        private set

    fun reset() {
        offsetSeconds = 0.0
        lastObservedSeconds = 0.0
    }

    /** Fold in one reading's time; a backwards step adds the last observation to the offset. */
    fun observe(seconds: Double) {
        // The 0.5 s margin ignores jitter. Example: readings 30.0 then 0.2 add 30.0, so total(0.2)
        // gives 30.2.
        if (seconds + 0.5 < lastObservedSeconds) offsetSeconds += lastObservedSeconds
        lastObservedSeconds = seconds
    }

    /** Absolute elapsed for the current reading. [current] falls back to the last observation. */
    fun total(current: Double?): Double {
        if (current == null) return offsetSeconds + lastObservedSeconds
        // A reading behind the last observation has not been folded in yet; use the last one.
        if (current + 0.5 < lastObservedSeconds) return offsetSeconds + lastObservedSeconds
        return offsetSeconds + current
    }
}
