package app.zenmerex.android.app

import app.zenmerex.android.ble.PM5Log
import app.zenmerex.android.domain.LiveTick
import app.zenmerex.android.sync.LiveOpen
import app.zenmerex.android.sync.SyncError
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Posts the session's live progress to the club's running event while you row. Two loops, on a beat: first waiting for
 * an event, then sampling and posting. [open]/[post] are injected.
 */
class LiveBroadcaster(
    private val scope: CoroutineScope,
    private val signedIn: () -> Boolean,
    private val open: suspend (UUID) -> LiveOpen?,
    private val post: suspend (UUID, LiveTick) -> Unit,
    private val beatMillis: Long = BEAT_MILLIS,
    private val askAgainMillis: Long = ASK_AGAIN_MILLIS,
) {
    /** The running club event being posted to, or null. */
    private val _eventId = MutableStateFlow<UUID?>(null)
    val eventId: StateFlow<UUID?> = _eventId

    /** The answer behind [eventId], or null when not live. */
    private val _links = MutableStateFlow<LiveOpen?>(null)
    val links: StateFlow<LiveOpen?> = _links

    /**
     * Stays false while still waiting for a club event, and after a deleted event stops the loop.
     */
    val isLive: Boolean get() = _eventId.value != null

    private var job: Job? = null
    private var compose: ((Int, UUID) -> LiveTick?)? = null
    private var sessionId: UUID = UUID.randomUUID()
    private var seq = 0
    // Main points sampled this session, one per beat (a repeat of the last one is skipped); the last [RECENT_SECONDS]
    // are kept and sent with each tick.
    private var recent: List<List<Double>> = emptyList()

    /**
     * Begin sampling this session every [beatMillis] and posting every [BEATS_PER_TICK]th beat from [compose] (null
     * skips the beat). Asks [open] again every [askAgainMillis] while it fails or answers a club with no event yet; an
     * answer without a club leaves live off for the session. A deleted event (410/404) stops it; any other failure skips
     * only that beat.
     */
    fun begin(workoutId: UUID, compose: (seq: Int, sessionId: UUID) -> LiveTick?) {
        // Ending first cancels any earlier loop and posts its final tick before the session state
        // below is reset.
        end()
        // Live broadcast requires a signed-in account.
        if (!signedIn()) return
        // A fresh id per call keeps ticks from different sessions of the same workout apart.
        sessionId = UUID.randomUUID()
        seq = 0
        recent = emptyList()
        this.compose = compose
        job = scope.launch {
            // Wait for a club event, or for an answer that there is none.
            var live: UUID? = null
            while (isActive) {
                val answer = try {
                    open(workoutId)
                } catch (_: Throwable) {
                    null          // failed — ask again
                }
                when {
                    answer == null -> Unit
                    answer.eventId != null -> {
                        _links.value = answer
                        live = answer.eventId
                        break
                    }
                    answer.club == true -> Unit   // in a club with nothing running yet — ask again
                    else -> return@launch // settled: not a club member — no broadcast this session
                }
                delay(askAgainMillis)
            }
            val liveEvent = live ?: return@launch
            // A cancel that lands after the answer must not mark the broadcaster live.
            if (!isActive) return@launch
            _eventId.value = liveEvent
            PM5Log.add("[live] sending to event $liveEvent")
            var beats = 0
            while (isActive) {
                // Sample once per beat; ship every [BEATS_PER_TICK]th.
                delay(beatMillis)
                if (!isActive) break
                sample()
                beats++
                if (beats % BEATS_PER_TICK == 0 && !sendOne(liveEvent)) break
            }
        }
    }

    /** Stop the loop and clear the live state. [send] posts one final tick marked done, with the current partial folded
     *  into the laps; pass false for a discard. */
    fun end(send: Boolean = true) {
        job?.cancel()
        job = null
        val event = _eventId.value
        val c = compose
        if (send && event != null && c != null) {
            // The final tick takes the number after the last one posted, so it always sorts after
            // every regular tick.
            c(seq + 1, sessionId)?.let { fin ->
                // Completed: no current partial; it is folded into the laps.
                val total = fin.copy(
                    state = "done", laps = fin.laps + listOfNotNull(fin.current), current = null,
                    recent = recent,
                )
                // Launched on [scope] rather than inside [job], so the cancel above does not stop
                // it; a failed post is swallowed.
                scope.launch { runCatching { post(event, total) } } // best-effort finish; outlives [job]'s cancellation
            }
        }
        _eventId.value = null
        _links.value = null
        compose = null
    }

    /** Record this beat's main point from the current tick into the rolling buffer. */
    private fun sample() {
        // Null after end(), so a beat racing a stop records nothing.
        val c = compose ?: return
        val tick = c(seq, sessionId) ?: return
        val point = LiveTick.mainPoint(tick.laps, tick.current)?.toList() ?: return
        // Skip a point identical to the last one.
        if (recent.lastOrNull() != point) recent = (recent + listOf(point)).takeLast(RECENT_SECONDS)
    }

    /** One beat. False = this loop is done (event gone), true = carry on (including a skipped beat). */
    private suspend fun sendOne(event: UUID): Boolean {
        // The number is used up even when nothing is posted, so a skipped beat leaves a gap in
        // seq.
        seq++
        val tick = compose?.invoke(seq, sessionId) ?: return true  // nothing to post this beat
        val withHR = tick.copy(recent = recent)   // attach the sampled tail
        try {
            post(event, withHR)
        } catch (e: SyncError.Http) {
            // 410/404 = the event is gone: stop for the session. Any other error, skip this beat
            // (the loop carries on to the next tick).
            if (e.status == 410 || e.status == 404) {
                // Returning false breaks the posting loop and ends [job].
                PM5Log.add("[live] event closed (${e.status}) — stopped sending")
                // Clearing the event here also means a later end() finds no event and posts no
                // final tick.
                _eventId.value = null
                _links.value = null
                return false
            }
        } catch (_: Throwable) {
            // Any other failure: skip this beat, carry on.
        }
        return true
    }

    companion object {
        const val BEAT_MILLIS = 1_000L            // sample every second…
        /**
         * With the defaults, a tick goes out every 2 seconds.
         */
        const val BEATS_PER_TICK = 2              // …ship every other beat
        const val ASK_AGAIN_MILLIS = 60_000L      // how often to re-ask for a club event
        /**
         * With one sample per second, 10 points span at least the last 10 seconds; skipped repeats
         * make the span longer.
         */
        const val RECENT_SECONDS = 10             // points kept in the tail sent with each tick
    }
}
