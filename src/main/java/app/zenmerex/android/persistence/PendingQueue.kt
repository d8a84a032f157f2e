package app.zenmerex.android.persistence

import kotlinx.serialization.Serializable

/**
 * The sync work still waiting to be uploaded: sessions, templates and deletes, each item tagged
 * with its owner account. [PendingOwnership] decides which items the current account may send
 * and which are dropped on sign-out.
 */
@Serializable
data class PendingQueue<S, T>(
    val sessions: List<PendingSession<S>> = emptyList(),
    val templates: List<PendingTemplate<T>> = emptyList(),
    val deletes: List<PendingDelete> = emptyList()
) {
    /**
     * Counts every item whatever its owner; countSendableBy counts only what one account may send.
     */
    val count: Int get() = sessions.size + templates.size + deletes.size

    /** How many pending items [account] may flush. */
    fun countSendableBy(account: Int?): Int =
        sessions.count { PendingOwnership.mayFlush(it.owner, account) } +
            templates.count { PendingOwnership.mayFlush(it.owner, account) } +
            deletes.count { PendingOwnership.mayFlush(it.owner, account) }

    /** The queue minus every item that is dropped when [account] signs out. */
    fun droppingWorkOf(account: Int?): PendingQueue<S, T> = PendingQueue(
        sessions = sessions.filter { !PendingOwnership.dropsOnSignOut(it.owner, account) },
        templates = templates.filter { !PendingOwnership.dropsOnSignOut(it.owner, account) },
        deletes = deletes.filter { !PendingOwnership.dropsOnSignOut(it.owner, account) }
    )

    /** (flushable, held) split of the queue for [account]. */
    fun partitionFlushable(account: Int?): Pair<PendingQueue<S, T>, PendingQueue<S, T>> {
        // Each item lands on exactly one side and keeps its order, so the two halves' counts add
        // up to count, and the first half's count equals countSendableBy(account).
        val (s1, s2) = sessions.partition { PendingOwnership.mayFlush(it.owner, account) }
        val (t1, t2) = templates.partition { PendingOwnership.mayFlush(it.owner, account) }
        val (d1, d2) = deletes.partition { PendingOwnership.mayFlush(it.owner, account) }
        return PendingQueue(s1, t1, d1) to PendingQueue(s2, t2, d2)
    }
}
