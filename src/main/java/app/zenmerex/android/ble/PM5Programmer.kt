package app.zenmerex.android.ble

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Writes CSAFE frames to the PM5 control characteristic and hands the notification
 * reply back to the frame that is in flight.
 */
class PM5Programmer(
    private val log: (String) -> Unit = { PM5Log.add(it) },
) {
    private var transport: PM5ControlTransport? = null
    private val sendLock = Mutex()     // one frame exchange at a time
    private val responseBuffer = mutableListOf<Byte>()
    private val stateLock = Any()
    private var pending: CompletableDeferred<ByteArray>? = null
    // Command byte of the in-flight frame, used to reject stale/out-of-order
    // notifications.
    private var expectedEchoOpcode: Byte? = null

    val isAttached: Boolean get() = transport != null

    /** Attach a control transport; its notifications go to [handleControlNotification]. */
    fun attach(transport: PM5ControlTransport) {
        this.transport = transport
    }

    /** Detach and release any in-flight frame. */
    fun detach() {
        transport = null
        val p: CompletableDeferred<ByteArray>?
        synchronized(stateLock) {
            p = pending; pending = null; responseBuffer.clear(); expectedEchoOpcode = null
        }
        p?.complete(ByteArray(0))   // unblock → NoResponse, not a leaked block
    }

    /**
     * Write a sequence of pre-built CSAFE program frames in order.
     *
     * No gap is inserted between frames. A frame that gets no reply
     * ([ProgrammerError.NoResponse]) is logged and the next frame is written; any
     * other error, such as a rejecting reply, is thrown.
     */
    suspend fun program(frames: List<ByteArray>) {
        if (transport == null) throw ProgrammerError.NotAttached()
        // An empty list throws rather than returning as if nothing needed writing.
        if (frames.isEmpty()) throw ProgrammerError.NoResponse()
        for ((index, frame) in frames.withIndex()) {
            coroutineContext.ensureActive()   // honour cancellation between frames
            val label =
                if (frames.size == 1) "writing frame" else "writing frame (${index + 1}/${frames.size})"
            try {
                // Rejected and WriteFailed propagate and stop the remaining frames; only
                // NoResponse is swallowed.
                sendFrameAwaitingResponse(frame, label, PROGRAM_RESPONSE_TIMEOUT_MILLIS)
            } catch (e: ProgrammerError.NoResponse) {
                // No reply: log it and carry on with the next frame.
                log("[PM5Programmer] $label: no echo — continuing (digest time already given)")
            }
        }
    }

    /**
     * Send the terminate-workout frame and return the status of the reply.
     */
    suspend fun terminateWorkout(): CSAFEResponse.Status? {
        if (transport == null) throw ProgrammerError.NotAttached()
        val frame = CSAFEEncoder.terminateWorkoutFrame()
        val resp = sendFrameAwaitingResponse(frame, "terminate workout", PROGRAM_RESPONSE_TIMEOUT_MILLIS)
        return CSAFEResponse.status(resp)
    }

    /**
     * Leave the workout screen by sending the terminate-workout frame.
     */
    suspend fun exitWorkoutScreen() {
        if (transport == null) throw ProgrammerError.NotAttached()
        sendFrameAwaitingResponse(CSAFEEncoder.terminateWorkoutFrame(), "terminate (exit)", PROGRAM_RESPONSE_TIMEOUT_MILLIS)
    }

    /**
     * Read the PM5 screen-state status — a 0x7E frame wrapping the 0x86 request.
     * Returns null when the reply can't be decoded or holds no complete 0x86 record.
     */
    suspend fun getScreenStateStatus(): ScreenStateStatus? {
        val frame = CSAFEFrame.encode(listOf(0x7E, 0x01, 0x86))
        // Goes through sendExperimentalFrame, so a detached programmer throws NotAttached; the
        // wait is 1500 ms instead of the default.
        val resp = sendExperimentalFrame(frame, "get screen-state status", 1500L)
        val b = CSAFEFrame.decode(resp) ?: return null
        // Each record is [cmd][n] plus n payload bytes, so a record at 3 with n = 3 ends at 7 and
        // the next starts at 8.
        var i = 3   // first [cmd][n][payload] record starts at index 3
        while (i + 1 < b.size) {                    // CSAFE [cmd][n][payload n]… walk
            val cmd = b[i]; val n = b[i + 1]
            if (i + 2 + n > b.size) return null     // payload runs off the frame
            // n of at least 3 guarantees the three payload bytes read below are inside the frame.
            if (cmd == 0x86 && n >= 3) {
                return ScreenStateStatus(b[i + 2], b[i + 3], b[i + 4])
            }
            i += 2 + n
        }
        return null
    }

    /** PM5 screen state as read by [getScreenStateStatus]. */
    data class ScreenStateStatus(val screenType: Int, val screenValue: Int, val status: Int)

    /**
     * Send a caller-assembled CSAFE frame and await the reply. [label] prefixes the
     * send/response log lines; [responseTimeoutMillis] bounds the wait for the reply.
     */
    suspend fun sendExperimentalFrame(
        frame: ByteArray,
        label: String,
        responseTimeoutMillis: Long = PROGRAM_RESPONSE_TIMEOUT_MILLIS,
    ): ByteArray {
        if (transport == null) throw ProgrammerError.NotAttached()
        return sendFrameAwaitingResponse(frame, label, responseTimeoutMillis)
    }

    /**
     * Write [frame] in 20-byte chunks and wait up to [responseTimeoutMillis] for the
     * reply. Throws [ProgrammerError.WriteFailed] when every chunk was refused,
     * [ProgrammerError.NoResponse] when no reply arrived, and the error from
     * [dispatchResponse] when the reply isn't an acceptance.
     */
    private suspend fun sendFrameAwaitingResponse(
        frame: ByteArray, label: String,
        responseTimeoutMillis: Long,
    ): ByteArray {
        // sendLock is held across the whole write and the reply wait, so a second caller can queue
        // behind a frame for up to its timeout (8000 ms by default).
        sendLock.withLock {
            // Read again under the lock, because detach may have run after the caller's own null
            // check.
            val activeTransport = transport ?: throw ProgrammerError.NotAttached()
            val deferred = CompletableDeferred<ByteArray>()
            synchronized(stateLock) {
                // Drop leftover bytes from an earlier partial reply so they aren't prefixed to
                // this frame's reply.
                responseBuffer.clear()
                // Command byte — input to the notification handler's stale-frame guard.
                expectedEchoOpcode = if (frame.size > 3) frame[3] else null
                // Armed before the first chunk is written, so a reply that arrives during the
                // writes is still captured.
                pending = deferred
            }
            log("[PM5Programmer] $label (${frame.size} B): ${hex(frame)}")
            // Write in chunks of at most 20 bytes.
            var offset = 0
            var chunksAttempted = 0
            var chunksRefused = 0
            while (offset < frame.size) {
                // For a 45-byte frame the chunks are 0–19, 20–39 and 40–44.
                val end = minOf(offset + 20, frame.size)
                val chunk = frame.copyOfRange(offset, end)
                // false means the stack refused the chunk; it is logged and the rest
                // is still written.
                val accepted = activeTransport.writeControl(chunk)
                chunksAttempted++
                if (!accepted) {
                    chunksRefused++
                    log("[PM5Programmer] $label: chunk at $offset was refused by the stack")
                }
                offset = end
            }
            // If every chunk was refused the erg never got a byte: fail now instead of
            // waiting for a reply.
            if (chunksRefused == chunksAttempted) {
                synchronized(stateLock) {
                    // Clear only if the wait is still ours; detach or a notification may already
                    // have cleared it.
                    if (pending === deferred) { pending = null; expectedEchoOpcode = null }
                }
                throw ProgrammerError.WriteFailed("Bluetooth refused every write to the erg — reconnect it")
            }
            // Bounded wait for the reply.
            val resp = withTimeoutOrNull(responseTimeoutMillis) { deferred.await() }
            // Clear state before throwing — otherwise pending stays set after a timeout.
            synchronized(stateLock) { if (pending === deferred) { pending = null; expectedEchoOpcode = null } }
            // An empty reply is what detach completes the wait with, so a detach mid-wait surfaces
            // as NoResponse.
            if (resp == null || resp.isEmpty()) {
                log("[PM5Programmer] $label: response empty (timeout)")
                throw ProgrammerError.NoResponse()
            }
            val reply = CSAFEResponse.status(resp)?.toString() ?: "?"
            log("[PM5Programmer] $label response (${resp.size} B): ${hex(resp)} [$reply]")
            // A malformed reply maps to NoResponse, so program() skips it like a timeout; a
            // rejection is thrown.
            dispatchResponse(resp)?.let {
                log("[PM5Programmer] $label: $it")
                throw it
            }
            log("[PM5Programmer] $label: accepted")
            return resp
        }
    }

    /**
     * Route a control notification into the pending frame's response buffer. Once
     * the buffer ends with the frame end byte, the pending wait is completed with
     * it, unless its echoed command byte doesn't match the frame in flight, in which
     * case the response is discarded and the wait stays open.
     */
    fun handleControlNotification(bytes: ByteArray) {
        val (p, resp) = synchronized(stateLock) {
            // With no frame in flight the notification is dropped, not buffered.
            val p = pending ?: return
            responseBuffer.addAll(bytes.toList())
            log("[PM5Programmer] response chunk (${bytes.size} B), buffer now ${responseBuffer.size} B")
            // A partial reply stays buffered until a chunk ends with the end byte.
            if (responseBuffer.lastOrNull() != CSAFE_FRAME_END) return
            val frame = responseBuffer.toByteArray()
            responseBuffer.clear()
            // Discard a stale/out-of-order response whose echoed command byte doesn't
            // match the in-flight frame, keeping `pending` alive for the true response.
            expectedEchoOpcode?.let { expected ->
                if (frame.size > 4 && frame[4] != expected) {
                    log("[PM5Programmer] discarding stale response (echo ${byteHex(frame[4])} ≠ expected ${byteHex(expected)})")
                    // The buffer is already cleared and pending is left set, so the wait continues
                    // until a matching reply or the timeout.
                    return
                }
            }
            pending = null
            expectedEchoOpcode = null
            p to frame
        }
        // Completed after leaving stateLock, as in detach.
        p.complete(resp)
    }

    companion object {
        /**
         * -14 is 0xF2 held in a signed Kotlin Byte.
         */
        private const val CSAFE_FRAME_END: Byte = -14

        private fun byteHex(b: Byte): String = "%02X".format(b.toInt() and 0xFF)
        internal fun hex(bytes: ByteArray): String = bytes.joinToString(" ") { byteHex(it) }

        /** Default wait for the reply to a written frame. */
        const val PROGRAM_RESPONSE_TIMEOUT_MILLIS: Long = 8000L

        /**
         * The frame sent by [exitWorkoutScreen]
         * (delegates to [CSAFEEncoder.terminateWorkoutFrame]).
         */
        fun exitWorkoutScreenFrame(): ByteArray = CSAFEEncoder.terminateWorkoutFrame()

        /**
         * Reply → ProgrammerError? (null = Accepted), via the shared [CSAFEResponse]
         * parse; a malformed reply maps to NoResponse.
         */
        fun dispatchResponse(frame: ByteArray): ProgrammerError? =
            dispatchResponse(CSAFEResponse.parse(frame))

        /**
         * Malformed becomes NoResponse so callers treat it as if no reply came.
         */
        fun dispatchResponse(outcome: CSAFEResponse.Outcome): ProgrammerError? = when (outcome) {
            is CSAFEResponse.Outcome.Accepted -> null
            is CSAFEResponse.Outcome.Rejected -> ProgrammerError.Rejected(
                outcome.errorCode,
            )
            is CSAFEResponse.Outcome.Malformed -> ProgrammerError.NoResponse()
        }
    }
}
