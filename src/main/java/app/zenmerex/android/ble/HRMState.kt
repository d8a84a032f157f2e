package app.zenmerex.android.ble

/** State of the heart-rate monitor connection. */
sealed interface HRMState {
    data object Idle : HRMState
    data object Scanning : HRMState
    data class Connecting(val name: String) : HRMState
    /** `bpm` is null while no reading is available. */
    data class Streaming(val name: String, val bpm: Int?) : HRMState
    /**
     * `reason` is nullable, so a disconnect may carry no message.
     */
    data class Disconnected(val reason: String?) : HRMState
}
