package app.zenmerex.android.sync

/**
 * The [SyncContext] backed by [SyncCredentials]: it forwards the live credential surface, the
 * client version header and the developer flag.
 */
class AppSyncContext(
    private val credentials: SyncCredentials,
) : SyncContext {

    /**
     * These are getters, so each read goes back to [credentials] and never returns a cached value.
     */
    override val backendUrl: String get() = credentials.backendURL

    /**
     * The token is loaded again on every access, so a refreshed token is seen by the next request.
     */
    override val token: String? get() = credentials.loadToken()

    override val authCallbackScheme: String get() = credentials.authCallbackScheme

    override val clientVersionHeader: String get() = ClientVersion.headerValue

    override val isDeveloper: Boolean get() = credentials.isDeveloper

    override fun rememberLogbooks(targets: List<String>, connected: List<String>) {
        credentials.rememberLogbooks(targets, connected)
    }
}
