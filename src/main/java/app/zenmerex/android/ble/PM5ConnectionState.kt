package app.zenmerex.android.ble

/** Lifecycle state of the PM5 BLE session. */
sealed interface PM5ConnectionState {
    data object PoweredOff : PM5ConnectionState                  // bluetooth off
    data object Unauthorized : PM5ConnectionState                // BLE permission denied
    data object Scanning : PM5ConnectionState
    data class Connecting(val name: String) : PM5ConnectionState
    data class Connected(val name: String) : PM5ConnectionState
    /**
     * Carries no device name, unlike Connecting, Connected and Streaming.
     */
    data object Discovering : PM5ConnectionState
    data class Streaming(val name: String) : PM5ConnectionState
    /**
     * `reason` is nullable, so a disconnect may carry no message.
     */
    data class Disconnected(val reason: String?) : PM5ConnectionState
}
