package app.zenmerex.android.ui.clubs

import app.zenmerex.android.sync.SeriesSummary
import java.time.Instant

/** The bucket a series falls into. */
enum class SeriesGroup {
    Running,
    ComingUp,
    Finished,
    ;

    /** The headline shown for the bucket. */
    val title: String
        get() =
            when (this) {
                Running -> "Running"
                ComingUp -> "Coming up"
                Finished -> "Finished"
            }

    /**
     * A null openedCount counts as zero in every branch below.
     */
    companion object {
        /** Sorts [s] into its bucket as of [now]; work in flight trumps everything. */
        fun of(
            s: SeriesSummary,
            now: Instant,
        ): SeriesGroup =
            when {
                // Branches are tried in order, so any current workout wins even after closesAt. An
                // unopened series with nextOpensAt set stays ComingUp even once closed.
                s.currentWorkoutIds.isNotEmpty() -> Running

                // No opener yet: a future `opens_at`, or a known next opening, is
                // coming up rather than finished.
                (s.openedCount ?: 0) == 0 &&
                    (
                        s.opensAt?.let { it > now } == true ||
                            s.nextOpensAt != null
                    ) -> ComingUp

                // Closed and nothing next.
                s.closesAt?.let { it < now } == true && s.nextWorkoutId == null -> Finished

                // A next workout is still queued.
                s.nextWorkoutId != null -> Running

                // Only an opened series can finish; the nothing-in-motion fallback is Running.
                (s.openedCount ?: 0) > 0 -> Finished

                else -> Running
            }
    }
}
