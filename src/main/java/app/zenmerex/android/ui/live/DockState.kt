package app.zenmerex.android.ui.live

/**
 * Dock states: NotConnected / DisconnectedInSession(reason?) / Rowing(what, how?) / LeftBehind(what, how?) / Connected(name). A null [reason] renders 'the session is still recording'. Rowing and LeftBehind raise the session page; Connected yields to a lent action.
 */
sealed interface DockState {
    data object NotConnected : DockState

    data class DisconnectedInSession(val reason: String?) : DockState

    data class Rowing(val what: String, val how: String?) : DockState

    data class LeftBehind(val what: String, val how: String?) : DockState

    data class Connected(val name: String) : DockState

    /**
     * Rowing and LeftBehind show their own what; Connected shows the device name.
     */
    val title: String
        get() = when (this) {
            NotConnected -> "PM5 — not connected"
            is DisconnectedInSession -> "PM5 disconnected"
            is Rowing -> this.what
            is LeftBehind -> this.what
            is Connected -> this.name
        }

    /**
     * Only Connected has no subtitle, but Rowing and LeftBehind also give none when their how is
     * null.
     */
    val subtitle: String?
        get() = when (this) {
            NotConnected -> "nothing can start until it is"
            is DisconnectedInSession -> this.reason ?: "the session is still recording"
            is Rowing -> this.how
            is LeftBehind -> this.how
            is Connected -> null
        }

    val action: String
        get() = when (this) {
            NotConnected -> "Pair"
            is DisconnectedInSession -> "Reconnect"
            is Rowing -> "Open"
            is LeftBehind -> "Resume"
            is Connected -> "Change"
        }

    /**
     * DisconnectedInSession does not raise the session page, even though the session is still
     * recording.
     */
    val raisesSession: Boolean
        get() = this is Rowing || this is LeftBehind

    val yieldsToLentAction: Boolean
        get() = this is Connected
}
