package app.zenmerex.android.ble

/** Helpers for decoding CSAFE response frames. */
object CSAFEResponse {

    sealed interface Outcome {
        /** The frame decoded successfully. */
        data object Accepted : Outcome

        /** PM rejected the frame with `errorCode`. */
        data class Rejected(val errorCode: Int) : Outcome

        /** Frame was malformed or truncated. */
        data object Malformed : Outcome
    }

    /** Classifies a notification by whether its CSAFE frame decodes. */
    fun parse(data: ByteArray): Outcome {
        // Only decoding is checked here; the status byte is read separately by status().
        return if (CSAFEFrame.decode(data) == null) Outcome.Malformed
        else Outcome.Accepted
    }

    data class Status(val prevFrameStatus: Int, val stateMachine: Int) {
        /** True when the state machine reports Offline (9). */
        val isOffline: Boolean get() = stateMachine == 9

        override fun toString(): String {
            // prevFrameStatus is two bits (0 to 3); anything outside the list prints "?".
            val pf = listOf("OK", "Reject", "Bad", "NotReady")
                .getOrElse(prevFrameStatus) { "?" }
            // Index 4 has no name and prints "?". Offline sits at index 9, matching isOffline.
            val sm = listOf("Error", "Ready", "Idle", "HaveID", "?", "InUse",
                "Pause", "Finish", "Manual", "Offline")
                .getOrElse(stateMachine) { "?" }
            return "prev=$pf state=$sm"
        }
    }

    /**
     * Pulls the status byte out of a CSAFE response frame.
     *
     * CSAFE returns a status byte at the start of every response payload:
     *   bits 0-3 = State Machine Status
     *   bits 4-5 = Previous Frame Status
     */
    fun status(data: ByteArray): Status? {
        val payload = CSAFEFrame.decode(data) ?: return null
        // An empty payload has no status byte, so the result is null.
        val b = payload.firstOrNull() ?: return null
        // For example, 0x15 gives prev=1 (Reject) and state=5 (InUse). Bits 6 and 7 are dropped.
        return Status(prevFrameStatus = (b shr 4) and 0x03, stateMachine = b and 0x0F)
    }
}
