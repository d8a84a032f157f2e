package app.zenmerex.android.domain

/**
 * The PM5 auto-advance arithmetic, kept as pure functions apart from the session
 * engine: `needsNext` decides whether the live step waits on a PM5 advance,
 * `rearm` reshapes the interval list after a PM5 advance, and `route` classifies
 * the live set before it is armed.
 *
 * The engine keeps clock/state I/O and applies the results itself.
 */
object SessionAdvance {

    /** Minimum remaining duration for a truncated work interval to be kept. */
    const val PM5_MIN_INTERVAL_SECONDS = 20
    /**
     * Distance counterpart of the seconds minimum: a truncated distance work interval with fewer
     * metres left than this is skipped.
     */
    const val PM5_MIN_INTERVAL_METERS = 100

    /**
     * A current-row broadcast older than this is treated as a disconnection, not a
     * live reading.
     */
    const val STALE_BROADCAST_SECONDS = 10.0

    /**
     * Does the current step need an explicit advance?
     *
     * Steps whose duration needs no manual advance never do. Otherwise a work step
     * always does; a rest step does when PM5 sync is off, or when it is on and the
     * current-row broadcast is older than [STALE_BROADCAST_SECONDS].
     */
    fun needsNext(
        current: PreparedInterval?,
        pm5SyncEnabled: Boolean,
        broadcastAgeSeconds: Double?,
    ): Boolean {
        current ?: return false
        if (!current.duration.needsAManualAdvance) return false
        return when {
            current.kind != IntervalKind.Work -> {
                if (!pm5SyncEnabled) return true
                // With sync on and no broadcast age known, a rest waits on the PM5. It needs an
                // advance only when the age is known and strictly over the limit, so exactly 10.0
                // s still counts as live.
                broadcastAgeSeconds != null && broadcastAgeSeconds > STALE_BROADCAST_SECONDS
            }
            else -> true
        }
    }

    /**
     * The interval list to re-arm after a PM5 advance. `truncated` is non-null only
     * for the truncate-in-place path (a work interval with enough left to keep);
     * `truncated == null` is the pure-skip path.
     */
    sealed interface Rearm {
        data class Tail(val truncated: PreparedInterval?, val newIndex: Int, val tail: List<PreparedInterval>) : Rearm

        /** Nothing left after the advance: the run finishes into a Free Row. */
        data class FinishIntoFree(val skipCurrent: Boolean) : Rearm
    }

    /**
     * Re-arm the step run after a PM5 advance against the live list. A work interval
     * is truncated to its remaining duration when enough of it is left, otherwise it
     * is skipped; rests are always skipped. `spanSeconds`/`spanMetres` are the running
     * duration of the current step, computed by the caller.
     */
    fun rearm(
        intervals: List<PreparedInterval>,
        currentIndex: Int,
        forceSkip: Boolean,
        spanSeconds: Double,
        spanMetres: Double,
    ): Rearm? {
        // An out-of-range index yields null, so the caller has nothing to re-arm.
        val current = intervals.getOrNull(currentIndex) ?: return null
        var doSkip = forceSkip
        var truncated: PreparedInterval? = null
        // A forced skip bypasses truncation entirely, so even a work interval with plenty left is
        // dropped and `truncated` stays null.
        if (!forceSkip) {
            when (current.kind) {
                IntervalKind.Rest -> doSkip = true
                IntervalKind.Work -> when (val duration = current.duration) {
                    is Duration.Time -> {
                        // Example: a 90 s interval with 30.4 s already rowed leaves 59.6, rounded
                        // to 60, which is kept. 12.0 s left is under 20, so the step is skipped.
                        val left = Rounding.halfAwayFromZeroToInt(duration.seconds - spanSeconds)
                        if (left >= PM5_MIN_INTERVAL_SECONDS) truncated = current.withDuration(Duration.Time(left))
                        else doSkip = true
                    }
                    is Duration.Distance -> {
                        val left = Rounding.halfAwayFromZeroToInt(duration.meters - spanMetres)
                        if (left >= PM5_MIN_INTERVAL_METERS) truncated = current.withDuration(Duration.Distance(left))
                        else doSkip = true
                    }
                    // An open work step has no remaining amount to trim, so it is kept whole
                    // rather than skipped.
                    Duration.Open -> truncated = current
                }
            }
        }
        var newIndex = currentIndex
        if (doSkip) {
            newIndex = currentIndex + 1
            // Skip past any rests directly following the skipped step.
            while (newIndex < intervals.size && intervals[newIndex].kind == IntervalKind.Rest) newIndex++
        }
        val tail = if (newIndex < intervals.size) intervals.subList(newIndex, intervals.size).toMutableList() else mutableListOf()
        // Without a skip, `newIndex` is the still-valid current index and the tail is non-empty,
        // so this return only ever carries `skipCurrent = true`.
        if (tail.isEmpty()) return Rearm.FinishIntoFree(doSkip)
        // `truncated` is non-null only when there was no skip, so the tail starts at the current
        // step and its head is swapped for the trimmed copy.
        truncated?.let { tail[0] = it }
        return Rearm.Tail(truncated, newIndex, tail.toList())
    }

    /** Routing of the live set when it is armed. */
    sealed interface Route {
        /** The first step is open (a Free Row). */
        data object OpenStepJustRow : Route

        /**
         * The leading steps up to the first open work step; [openWorkAt] is the
         * index of that open work step, or null when there is none.
         */
        data class Segment(val segment: List<PreparedInterval>, val openWorkAt: Int?) : Route
    }

    /**
     * `intervals` is the program to arm; `currentIndex` is where execution sits, used
     * to offset [Route.Segment.openWorkAt].
     */
    fun route(intervals: List<PreparedInterval>, currentIndex: Int): Route? {
        intervals.firstOrNull() ?: return null
        if (intervals.first().duration == Duration.Open)
            return Route.OpenStepJustRow
        // Stops at the first step that is both open and work. Open rests stay inside the segment.
        val segment = intervals.takeWhile { it.duration != Duration.Open || it.kind != IntervalKind.Work }
        // Indices here are relative to `intervals`. Example: currentIndex 3 and a two-step segment
        // give openWorkAt 5.
        val openWorkAt = if (segment.size < intervals.size) segment.size + currentIndex else null
        return Route.Segment(segment, openWorkAt)
    }
}
