package app.zenmerex.android.ui.settings

/** Account connection state: signed in (with username), syncing, or signed out. */
sealed interface ConnectionStatus {
    /**
     * Username can be null even when signed in, so callers must handle that.
     */
    data class SignedIn(val username: String?) : ConnectionStatus
    data object Syncing : ConnectionStatus
    data object SignedOut : ConnectionStatus
}
