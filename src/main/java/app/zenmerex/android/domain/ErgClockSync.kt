package app.zenmerex.android.domain

import kotlin.math.min

/**
 * Live mapping between the erg's clock and the phone's.
 *
 * Each sample pairs an erg elapsed time with the phone time it arrived at. Delivery can only make
 * a sample late, so the offset is tracked as the LOWEST (phone arrival − erg elapsed) seen. Rises
 * of more than 1 s are ignored unless five arrive in a row, which is read as a genuine jump and
 * re-anchors the offset (clearing the interval epoch). Small rises let the offset creep up slowly
 * so it can follow drift. An erg elapsed more than 0.5 s below the previous one re-anchors at once.
 *
 * On top of that it tracks the erg elapsed at which the current interval started, so an interval's
 * elapsed time can be placed on the phone's timeline.
 */
class ErgClockSync {
    /** `phone clock − erg clock`, the lowest seen. */
    var offsetSeconds: Double? = null
        private set

    /** Consecutive capped-rise samples: a run means a jump, not a burst. */
    private var highStreak = 0

    /** The erg's elapsed at the current interval's start. */
    var intervalEpoch: Double? = null
        private set

    /** The previous erg elapsed passed to [observe], to detect the erg's own restart. */
    private var lastElapsed: Double? = null

    /** The previous raw interval elapsed, to detect advances and drops. */
    private var lastRawElapsed: Double? = null

    /**
     * Whether [intervalEpoch] was pinned on a near-zero reading at an interval drop; the next
     * strict advance replaces it.
     */
    private var epochIsProvisional = false

    /** Drop the offset and the interval epoch. */
    fun reset() {
        offsetSeconds = null
        lastElapsed = null
        highStreak = 0
        intervalEpoch = null
        lastRawElapsed = null
        epochIsProvisional = false
    }

    /** Fold in the phone time an erg-clock reading arrived at. */
    fun observe(ergElapsed: Double, atLocal: Double) {
        // Example: erg elapsed 10.0 s arriving at phone time 110.3 s gives an offset of 100.3 s. A
        // later, lower value replaces it.
        val off = atLocal - ergElapsed
        val last = lastElapsed
        lastElapsed = ergElapsed
        // The erg's clock went backwards: it restarted, so re-anchor on this sample.
        if (last != null && ergElapsed + 0.5 < last) {
            offsetSeconds = off
            highStreak = 0
            intervalEpoch = null // the old epoch belongs to the erg's previous clock
            return
        }
        val current = offsetSeconds
        // The first sample after a reset or restart anchors the offset directly.
        if (current == null) {
            offsetSeconds = off
            return
        }
        if (off < current) {
            offsetSeconds = off // earliest observation = least-late stamp
            highStreak = 0
        } else if (off > current + 1.0) {
            // A single late sample is delivery delay; five in a row are a genuine jump.
            highStreak += 1
            // The streak is cleared only by a lower offset, a restart, a re-anchor or reset.
            if (highStreak >= 5) {
                offsetSeconds = off
                highStreak = 0
                intervalEpoch = null // the old epoch no longer matches the new offset
            }
        } else {
            // Let the offset creep up by 0.2 ms per sample so it can follow slow drift.
            val climb = current + 0.0002
            // Example: 100.3000 becomes 100.3002, so a thousand such samples add 0.2 s.
            offsetSeconds = climb
        }
    }

    /** The erg's elapsed at phone time [atLocal]; `null` until an offset is known. */
    fun ergElapsed(atLocal: Double): Double? =
        offsetSeconds?.let { atLocal - it }

    /**
     * Fold in the phone time a raw interval-elapsed reading arrived at.
     *
     * A drop of more than 0.5 s starts a new interval: the epoch is re-pinned, provisionally when
     * the new reading is still below 0.05 s. Otherwise only strict advances (more than 5 ms) move
     * the epoch: a provisional or missing epoch is replaced, a settled one keeps the earliest value.
     */
    fun observeInterval(rawElapsed: Double, atLocal: Double) {
        val last = lastRawElapsed
        // Repeats and advances of 5 ms or less never move the epoch.
        val strictlyAdvanced = last != null && rawElapsed > last + 0.005
        lastRawElapsed = rawElapsed
        // Without an offset the reading is still remembered, so the next reading's advance is
        // judged against it.
        ergElapsed(atLocal)?.let { stamp ->
            val epoch = stamp - rawElapsed
            if (last != null && rawElapsed + 0.5 < last) {
                intervalEpoch = epoch
                // A provisional epoch is overwritten by the next strict advance instead of kept by
                // the minimum.
                epochIsProvisional = rawElapsed < 0.05
                return
            }
            if (!strictlyAdvanced) return
            val current = intervalEpoch
            if (!epochIsProvisional && current != null) {
                // The smallest epoch comes from the least-late arrival, as with the offset.
                intervalEpoch = min(current, epoch)
            } else {
                intervalEpoch = epoch
                epochIsProvisional = false
            }
        }
    }

    /** Elapsed within the current interval at phone time [atLocal]; `null` until both the offset and the epoch are known. */
    fun intervalElapsed(atLocal: Double): Double? =
        ergElapsed(atLocal)?.let { synced -> intervalEpoch?.let { synced - it } }
}
