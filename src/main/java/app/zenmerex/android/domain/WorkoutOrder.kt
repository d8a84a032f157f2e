package app.zenmerex.android.domain

import java.time.Duration
import java.time.Instant

/**
 * Pure ordering and urgency logic for workouts.
 */
object WorkoutOrder {
    /** How close to closing before a fixed workout counts as "due soon" and jumps to the top. */
    val urgentWindow: Duration = Duration.ofDays(7)

    /** A fixed workout is urgent once it closes within the window and the athlete has not scored it. */
    fun isUrgent(deadline: Instant?, hasResult: Boolean, now: Instant): Boolean {
        // A scored workout or one with no close time is never urgent, whatever the date.
        if (hasResult || deadline == null) return false
        // The bounds are exclusive of now and inclusive of the window: closing in exactly 7 days
        // is urgent, closing right now is not.
        return deadline.isAfter(now) && Duration.between(now, deadline) <= urgentWindow
    }

    /**
     * Orders due-soon fixed workouts first (soonest close first), then everything else by a single
     * date descending: the later of when the athlete last used it and when it was created.
     */
    fun <T> sorted(
        items: List<T>,
        now: Instant,
        deadline: (T) -> Instant?,
        hasResult: (T) -> Boolean,
        lastUsed: (T) -> Instant?,
        created: (T) -> Instant
    ): List<T> {
        // Partition keeps input order, and the sorts are stable, so ties stay in input order.
        // isUrgent is false for a null deadline, so every urgent item has one.
        val (urgent, rest) = items.partition { isUrgent(deadline(it), hasResult(it), now) }
        return (
            urgent.sortedBy { deadline(it)!! } +
                rest.sortedByDescending { maxOf(lastUsed(it) ?: Instant.MIN, created(it)) }
            )
    }

    /**
     * A fixed workout's close time: without series parts, the workout's own close time; otherwise
     * the earliest close time among non-archived parts that are neither closed nor upcoming, or
     * null when none of them has one. Works over any part type via the accessor functions.
     */
    fun <P> deadline(
        series: List<P>?,
        ownCloses: Instant?,
        archived: (P) -> Boolean,
        closedOrUpcoming: (P) -> Boolean,
        closesAt: (P) -> Instant?
    ): Instant? {
        // An empty series counts as no series. With parts present, ownCloses is never used, even
        // when no part has a close time.
        if (series.isNullOrEmpty()) return ownCloses
        return series
            .filter { !archived(it) && !closedOrUpcoming(it) }
            .mapNotNull(closesAt)
            .minOrNull()
    }
}
