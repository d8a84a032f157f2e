package app.zenmerex.android.persistence

import kotlin.comparisons.compareValues

/**
 * Orders sessions newest first, by [StoredSession.startedAt].
 */
class StandingByStartedAtDescending : Comparator<StoredSession> {

    /**
     * Passing b before a reverses the natural order, putting the latest startedAt first.
     */
    override fun compare(a: StoredSession, b: StoredSession): Int = compareValues(b.startedAt, a.startedAt)
}
