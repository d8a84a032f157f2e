package app.zenmerex.android.ble

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Serializes GATT writes/subscribes on one connection: only one in flight at a time, the next starting when
 * the current one completes (or fails). Each operation has a [timeoutMillis] watchdog so a stuck write can't
 * wedge its caller forever (a timeout reports [Outcome.TIMED_OUT] and moves on).
 */
class GattQueue(private val timeoutMillis: Long = DEFAULT_TIMEOUT_MILLIS) {
    enum class Outcome { SUCCESS, FAILED, NOT_STARTED, TIMED_OUT }

    private val lock = Mutex()
    @Volatile private var pending: CompletableDeferred<Outcome>? = null

    /**
     * Run one operation. [start] kicks it off (returns false if Android rejected it outright); [run] then
     * waits for the matching `onXxxComplete`/`onXxxWrite` (via [complete]) or a timeout, and returns the
     * [Outcome]. Operations are mutually exclusive via the lock, so the caller never needs its own serialization.
     */
    suspend fun run(start: () -> Boolean): Outcome = lock.withLock {
        val deferred = CompletableDeferred<Outcome>()
        // Publish the deferred before start() so a callback that fires while start() is still
        // running has something to complete.
        synchronized(this) { pending = deferred }
        // A throwing start() counts as a rejection and reports NOT_STARTED rather than escaping
        // the lock.
        val accepted = try { start() } catch (e: Exception) { false }
        if (!accepted) { pending = null; return@withLock Outcome.NOT_STARTED }
        // withTimeoutOrNull yields null on expiry, which maps to TIMED_OUT; the lock is then
        // released for the next operation.
        val result = withTimeoutOrNull(timeoutMillis) { deferred.await() } ?: Outcome.TIMED_OUT
        pending = null
        result
    }

    /** Resolve the in-flight operation — call from the GATT callback once the write/subscribe has settled. */
    fun complete(outcome: Outcome) {
        // No-op when nothing is in flight. A deferred that is already completed ignores further
        // outcomes.
        pending?.complete(outcome)
    }

    /** The link dropped mid-operation — release any waiter so [run] doesn't sit out its timeout. */
    fun cancelPending() {
        // Completing wakes the waiting run() right away with FAILED instead of leaving it to the
        // timeout.
        synchronized(this) {
            pending?.complete(Outcome.FAILED)
            pending = null
        }
    }
    companion object { const val DEFAULT_TIMEOUT_MILLIS = 6_000L }
}
