package app.zenmerex.android.domain

/**
 * Turns the machine's *resetting* distance readout into a monotonic total.
 */
class DistanceTracker {
    var offsetMeters: kotlin.Double = 0.0
        private set
    var lastObservedMeters: kotlin.Double = 0.0
        private set

    fun reset() {
        offsetMeters = 0.0
        lastObservedMeters = 0.0
    }

    /** Feed every reading; rollovers are detected against the previous value. */
    fun observe(meters: kotlin.Double) {
        // A reading more than 0.5 m below the last counts as a machine reset and banks the
        // pre-reset value: last 2000, then 10, totals 2010.
        if (meters + 0.5 < lastObservedMeters) offsetMeters += lastObservedMeters
        lastObservedMeters = meters
    }

    /** Monotonic workout total. [current] is whatever the machine says right now. */
    fun total(current: kotlin.Double?): kotlin.Double {
        // With no current reading, the last observed total stands.
        if (current == null) return offsetMeters + lastObservedMeters
        // A drop that hasn't been observed yet keeps the last total.
        if (current + 0.5 < lastObservedMeters) return offsetMeters + lastObservedMeters
        return offsetMeters + current
    }
}
