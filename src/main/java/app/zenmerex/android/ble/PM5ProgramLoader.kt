package app.zenmerex.android.ble

import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

/**
 * Sends a compiled program to the PM5 and confirms it took: resets the PM5 to WaitToBegin,
 * sends the frames through [PM5Programmer], then checks the broadcast (re-sending the frames
 * as a commit where the load's [PostSend] policy asks for it).
 */
class PM5ProgramLoader(
    private val programmer: PM5Programmer,
    private val broadcast: PM5Broadcast,
    private val log: (String) -> Unit = { PM5Log.add(it) },
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
) {

    /** What gets loaded and how to confirm it. */
    data class Load(
        /** Human-readable label. */
        val label: String,
        /** The frames to send, in order. */
        val frames: List<ByteArray>,
        /** The workout type the broadcast should report once the program has landed. */
        val expectedWorkoutType: Int,
        val postSend: PostSend,
    )

    /** How to confirm/commit after the send. */
    enum class PostSend {
        /** No verification or commit: the outcome is reported as unconfirmed. */
        NONE,
        /** Wait a settle, re-send the identical frames as the commit, then verify. */
        PRIME_THEN_COMMIT,
        /** Verify first (already armed? done); only if not confirmed, re-send the frames as the commit and verify again. */
        VERIFY_OR_COMMIT,
    }

    /** Outcome of a load. */
    sealed class Result {
        /** Broadcast confirmed the program landed. */
        data object Armed : Result()
        /** Nothing worth sending (the fit check should have caught this first). */
        data class Refused(val reason: String) : Result()
        data class Failed(val error: Throwable) : Result()
        /** Sent, but no broadcast confirmed it landed. */
        data object Unconfirmed : Result()
    }

    /** Resets the PM5 to idle, sends the program, then checks the broadcast, committing per
     * [Load.postSend]. Cancellation propagates; any other error becomes [Result.Failed]. */
    suspend fun load(load: Load): Result {
        // Checked before the try, so a detached programmer returns without any reset or send.
        if (!programmer.isAttached) {
            return Result.Failed(ProgrammerError.NotAttached())
        }
        if (load.frames.isEmpty()) {
            return Result.Refused("nothing to send — the fit check should have caught this")
        }
        try {
            resetUntilIdle()
            coroutineContext.ensureActive()
            programmer.program(load.frames)
            // Taken once the frames are sent, so verification accepts only broadcasts received at
            // or after this point, none from the reset.
            val sendStartedAt = nowMillis()
            val verifyWindow = verifyWindowMillis(load.frames.size)
            val verified = when (load.postSend) {
                // This return leaves load directly, so NONE never waits on the broadcast.
                PostSend.NONE -> return Result.Unconfirmed

                PostSend.PRIME_THEN_COMMIT -> {
                    // Let the PM5 settle before the re-send.
                    delay(FIXED_PIECE_SETTLE_MILLIS)
                    // Snapshot for the log only — the commit always goes.
                    val priorWorkoutType = broadcast.latestGeneralStatus()?.workoutType ?: 0xFF
                    log("[PM5ProgramLoader] fixed piece commit (ErgZone 2-send): wt before re-send = $priorWorkoutType")
                    programmer.program(load.frames) // the blind re-send (the commit)
                    // sinceMillis is still the end of the first send, so a matching broadcast
                    // from before the commit re-send also counts.
                    verifyProgramLanded(load, sinceMillis = sendStartedAt, windowMillis = verifyWindow).also {
                        log("[PM5ProgramLoader] fixed piece post-commit: ${if (it) "armed + held" else "unconfirmed — trusting the send"}")
                    }
                }

                PostSend.VERIFY_OR_COMMIT -> {
                    val landed = verifyProgramLanded(
                        load,
                        sinceMillis = sendStartedAt,
                        windowMillis = verifyWindow,
                    )
                    if (landed) {
                        log("[PM5ProgramLoader] program verified via broadcast — no commit needed")
                        return Result.Armed
                    }
                    log("[PM5ProgramLoader] program not confirmed in ${seconds(verifyWindow)}s — sending commit (clean re-send)")
                    programmer.program(load.frames)
                    verifyProgramLanded(load, sinceMillis = sendStartedAt, windowMillis = verifyWindow).also {
                        log("[PM5ProgramLoader] post-commit: ${if (it) "verified" else "STILL unconfirmed — trusting the send"}")
                    }
                }
            }
            // This is reached only from the two commit branches, since NONE and an early verify
            // both return earlier.
            return if (verified) Result.Armed else Result.Unconfirmed
        } catch (e: CancellationException) {
            // Rethrown before the catch-all below, so cancelling the caller's coroutine still
            // cancels it instead of turning into Result.Failed.
            throw e
        } catch (e: Throwable) {
            log("[PM5ProgramLoader] program send error ($e)")
            return Result.Failed(e)
        }
    }

    /** Backs the PM5 out of the workout screen. */
    @Throws(ProgrammerError.NotAttached::class)
    suspend fun exitWorkoutScreen() = programmer.exitWorkoutScreen()

    /** Terminates any active workout, re-terminating if the PM5 doesn't reach WaitToBegin.
     * Throws [ProgrammerError.WriteFailed] if a terminate write fails. */
    suspend fun resetUntilIdle() {
        for (attempt in 1..RESET_ATTEMPTS) {
            val terminatedAt = nowMillis()
            // A failed write aborts the reset; any other terminate error is ignored and the idle wait decides.
            val refused = runCatching { programmer.terminateWorkout() }.exceptionOrNull()
            // A WriteFailed escapes the reset and reaches load's catch-all, which turns it into
            // Result.Failed.
            if (refused is ProgrammerError.WriteFailed) throw refused
            // runCatching also swallows a CancellationException from terminateWorkout, so
            // cancellation is re-checked here before waiting.
            coroutineContext.ensureActive()

            if (waitForBroadcastIdle(windowMillis = RESET_IDLE_WINDOW_MILLIS)) {
                val elapsedSeconds = (nowMillis() - terminatedAt) / 1000.0
                log("[PM5ProgramLoader] reset: WaitToBegin ${"%.1f".format(Locale.ROOT, elapsedSeconds)}s after terminate $attempt/$RESET_ATTEMPTS")
                return
            }
            log("[PM5ProgramLoader] reset: not idle after terminate $attempt/$RESET_ATTEMPTS — re-terminating")
        }
        // Worst case is 3 × 4.5 s = 13.5 s of idle waiting, plus terminate time, before the frames
        // go out.
        log("[PM5ProgramLoader] reset: never reached WaitToBegin — programming anyway")
    }

    /** Polls the latest general status until the PM5 is seen idle (WorkoutState and RowingState
     * both zero), within [windowMillis]. An idle status received before the wait began counts
     * only after a busy one. */
    suspend fun waitForBroadcastIdle(windowMillis: Long): Boolean {
        val startedAt = nowMillis()
        val deadline = startedAt + windowMillis
        // Requiring a busy snapshot first, or one received after the wait began, keeps an idle
        // status from before the terminate from ending the wait at once.
        var sawBusyState = false
        while (nowMillis() < deadline) {
            coroutineContext.ensureActive()
            // While no status has been received yet, this just polls again until the deadline.
            broadcast.latestGeneralStatus()?.let { snapshot ->
                val isIdle = snapshot.workoutState == WORKOUT_STATE_WAIT_TO_BEGIN && snapshot.rowingState == 0
                if (!isIdle) {
                    sawBusyState = true
                } else if (sawBusyState || snapshot.atMillis >= startedAt) {
                    return true
                }
            }
            delay(BROADCAST_POLL_MILLIS)
        }
        return false
    }

    /** Did the write tail land? True when a broadcast fresher than [sinceMillis] is loaded
     * with [Load.expectedWorkoutType] AND a landed-shape state. */
    suspend fun verifyProgramLanded(
        load: Load,
        sinceMillis: Long,
        windowMillis: Long,
    ): Boolean {
        val deadline = nowMillis() + windowMillis
        while (nowMillis() < deadline) {
            coroutineContext.ensureActive()
            val latest = broadcast.latestGeneralStatus()
            // The timestamp check skips a stale snapshot that already carries the expected type
            // from an earlier program.
            if (latest != null
                && latest.atMillis >= sinceMillis
                && latest.workoutType == load.expectedWorkoutType
                && latest.workoutState in VERIFIED_STATES
            ) {
                return true
            }
            delay(VERIFY_POLL_MILLIS)
        }
        // This is read again only to describe the last status in the log; it doesn't change the
        // result.
        val last = broadcast.latestGeneralStatus()
        // Locale.ROOT keeps the decimal point a '.' whatever the device locale, e.g. "2.3s ago".
        val age = last?.let { "received ${"%.1f".format(Locale.ROOT, (nowMillis() - it.atMillis) / 1000.0)}s ago" } ?: "never received"
        val lastDesc = last?.let { "type ${it.workoutType} state ${it.workoutState}" } ?: "none"
        log("[PM5ProgramLoader] verify: no matching broadcast within ${seconds(windowMillis)}s (expected type ${load.expectedWorkoutType}, last seen $lastDesc, $age)")
        return false
    }

    // For example, 7000 gives "7.0".
    private fun seconds(millis: Long): String = (millis / 1000.0).toString()

    companion object {
        /** How long to wait for the landing broadcast: 5 s, plus one second per frame
         * beyond the first, capped at 10 s. */
        const val BASE_VERIFY_WINDOW_MILLIS = 5_000L
        const val MAX_VERIFY_WINDOW_MILLIS = 10_000L
        // For example, 0 or 1 frames gives 5,000 ms, 3 frames gives 7,000 ms, and 6 or more hit
        // the 10,000 ms cap.
        fun verifyWindowMillis(frameCount: Int): Long =
            minOf(MAX_VERIFY_WINDOW_MILLIS, BASE_VERIFY_WINDOW_MILLIS + (frameCount - 1).coerceAtLeast(0) * 1_000L)

        /** Terminate attempts the reset makes before programming anyway. */
        const val RESET_ATTEMPTS = 3
        /** How long each terminate attempt waits to observe a full workout→idle transition. */
        const val RESET_IDLE_WINDOW_MILLIS = 4500L
        /** Poll intervals for the idle wait and the landing verification. */
        const val BROADCAST_POLL_MILLIS = 150L
        const val VERIFY_POLL_MILLIS = 250L

        /** Settle before the fixed piece's re-send. */
        const val FIXED_PIECE_SETTLE_MILLIS = 3500L

        /** PM5 WorkoutState: 0 = WaitToBegin (ready/idle). */
        private const val WORKOUT_STATE_WAIT_TO_BEGIN = 0

        /** WorkoutState values that count as a landed program. */
        private val VERIFIED_STATES = setOf(0, 2, 3, 4, 5, 6, 7, 8, 9)
    }

}
