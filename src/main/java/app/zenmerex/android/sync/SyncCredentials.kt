package app.zenmerex.android.sync

import androidx.compose.runtime.mutableIntStateOf
import app.zenmerex.android.persistence.Defaults

/**
 * Sign-in state and per-realm sync settings: the token lives in [SecretStore],
 * everything else in [Defaults], with most keys scoped by the active realm.
 */
class SyncCredentials(
    private val defaults: Defaults,
    private val secrets: SecretStore,
    private val realm: RealmContext,
    defaultBackendURL: String = AppEnvironment.bakedBackendURL,
    authCallbackScheme: String = AppEnvironment.authCallbackScheme,
) {
    val defaultBackendURL: String = defaultBackendURL
    val authCallbackScheme: String = authCallbackScheme

    /** The build bakes a backend other than the production one. */
    val isNonProductionBuild: Boolean get() = defaultBackendURL != "https://sync.backend.example"

    /** The backend of the active realm. */
    val backendURL: String get() = realm.active.backendURL

    /** The tile the app is currently syncing to (Production vs Preview). */
    val productionIsActive: Boolean get() = realm.active == AppEnvironment.Production

    /** Developer tooling is offered to developers and on non-production builds. */
    val showsDeveloperTools: Boolean get() = isDeveloper || isNonProductionBuild

    // ── Token: the secret of the active realm ─────

    // Bumped on each change of the token, so a screen that reads [isSignedIn] follows the sign-in.
    private val tokenChanges = mutableIntStateOf(0)

    fun saveToken(token: String) {
        // The account is "api-token" plus the active realm suffix, so each realm keeps its own
        // token.
        secrets.setSecret(tokenAccount, token)
        tokenChanges.intValue++
    }

    fun loadToken(): String? = secrets.secret(tokenAccount)

    fun clearToken() {
        secrets.clearSecret(tokenAccount)
        tokenChanges.intValue++
    }

    /**
     * Reads only the active realm's token; switching realms can flip this.
     */
    val isSignedIn: Boolean get() = tokenChanges.intValue.let { loadToken() != null }

    // ── Account + identity: preferences, scoped by the active realm ───────

    var accountId: Int?
        get() {
            val v = defaults.int(scoped(ACCOUNT_ID_KEY))
            // Zero means no account: null is stored as 0, so an id of 0 reads back as null.
            return if (v == 0) null else v
        }
        set(value) {
            defaults.setInt(scoped(ACCOUNT_ID_KEY), value ?: 0)
        }

    var username: String?
        get() = defaults.string(scoped(USERNAME_KEY))
        set(value) {
            defaults.setString(scoped(USERNAME_KEY), value)
            // Setting the username to the developer account turns on the stored flag, which
            // signOut never clears.
            if (value == DEVELOPER_USERNAME) isDeveloper = true
        }

    /**
     * True when the stored developer flag is set (not realm-scoped) or the
     * developer account is signed in.
     */
    var isDeveloper: Boolean
        get() = defaults.bool(DEVELOPER_KEY) || username == DEVELOPER_USERNAME
        set(value) {
            // Only the stored flag changes; the getter stays true while the developer username is
            // set.
            defaults.setBoolean(DEVELOPER_KEY, value)
        }

    /** Persisted reviewer flag, scoped by the active realm. */
    var isReviewer: Boolean
        get() = defaults.bool(scoped(REVIEWER_KEY))
        set(value) {
            defaults.setBoolean(scoped(REVIEWER_KEY), value)
        }

    // ── Logbooks the last push reached (per realm) ────────────────────────

    /** Logbooks the server has configured for this account. Defaults to `production` until a push reports otherwise. */
    val logbookTargets: List<String>
        get() = defaults.stringList(scoped(LOGBOOK_TARGETS_KEY)) ?: listOf("production")

    /** Health per target. Empty until a push reports it. */
    val logbooksConnected: List<String>
        get() = defaults.stringList(scoped(LOGBOOKS_CONNECTED_KEY)) ?: emptyList()

    /** Record the backend's logbook echo from a push response (scoped to the active realm). */
    fun rememberLogbooks(targets: List<String>, connected: List<String>) {
        // Both lists go under the active realm; the other realm keeps its own echo.
        defaults.setStringList(scoped(LOGBOOK_TARGETS_KEY), targets)
        defaults.setStringList(scoped(LOGBOOKS_CONNECTED_KEY), connected)
    }

    /** Sign-in is always available. */
    val loginEnabled: Boolean get() = true

    fun signOut() {
        // Every step here uses realm-scoped keys, so only the active realm is signed out.
        clearToken()
        // The username setter only ever turns the developer flag on, so clearing it leaves that
        // flag alone.
        username = null
        accountId = null
        isReviewer = false // the developer flag persists
    }

    // ── Realm scoping ─────────────────────────────────────────────────────

    /** Namespaces a preference key by the active tile's realm so Production vs Preview never cross-contaminate. */
    private fun scoped(key: String): String = key + realm.activeSuffix

    /** The token's secret account, scoped by realm. */
    private val tokenAccount: String get() = scoped(TOKEN_ACCOUNT)

    companion object {
        const val DEVELOPER_USERNAME = "devuser"
        const val REVIEWER_EMAIL = "reviewer@reviews.example"

        /** Account name of the saved token; scoped per realm (see [tokenAccount]). */
        const val TOKEN_ACCOUNT = "api-token"

        private const val DEVELOPER_KEY = "sync.developerMode"
        private const val USERNAME_KEY = "sync.username"
        private const val ACCOUNT_ID_KEY = "sync.accountId"
        private const val LOGBOOK_TARGETS_KEY = "sync.logbookTargets"
        private const val LOGBOOKS_CONNECTED_KEY = "sync.logbooksConnected"
        private const val REVIEWER_KEY = "sync.reviewerMode"
    }
}
