package app.zenmerex.android.sync

/**
 * What a push strategy needs to know about who is syncing and where.
 */
interface SyncContext {
    val backendUrl: String
    /**
     * Nullable, so strategies must handle a context with no token.
     */
    val token: String?
    val authCallbackScheme: String
    val clientVersionHeader: String
    val isDeveloper: Boolean

    /**
     * Records which logbooks a push was routed to and their health.
     * Optional: the default does nothing.
     */
    fun rememberLogbooks(targets: List<String>, connected: List<String>) {}
}
