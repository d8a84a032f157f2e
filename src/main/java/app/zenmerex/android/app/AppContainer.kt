package app.zenmerex.android.app

import android.content.Context

import app.zenmerex.android.persistence.DataStoreDefaults
import app.zenmerex.android.persistence.Defaults
import app.zenmerex.android.persistence.LocalStorage
import app.zenmerex.android.sync.AppEnvironment
import app.zenmerex.android.sync.AppEnvironmentController
import app.zenmerex.android.sync.AppUpdateStatus
import app.zenmerex.android.sync.EncryptedSecretStore
import app.zenmerex.android.sync.SecretStore

/**
 * The app's composition root.
 *
 * Lives across account switches: it owns the switchable [AppEnvironmentController]
 * and the app-lifetime [AppUpdateStatus]. The realm-scoped holders (sync +
 * diagnostics), on the other hand, are rebuilt per account by [openRealm] — see
 * `RealmScope`.
 */
class AppContainer(
    private val context: Context,
) {
    /**
     * Opened once per container and shared by the environment controller and every realm scope, so
     * it outlives account switches.
     */
    val defaults: Defaults = DataStoreDefaults.open(context)
    val secrets: SecretStore = EncryptedSecretStore(context)

    /** The most recently opened realm scope; retried on foreground, flushed on backgrounding. */
    @Volatile
    private var active: RealmScope? = null

    /** Shared across environment switches — see [AppUpdateStatus]. */
    val updates = AppUpdateStatus()

    /**
     * Switching to a realm wipes that realm's local data through LocalStorage.
     */
    val environment = AppEnvironmentController(
        defaults = defaults,
        wipe = { realm -> LocalStorage.wipeLocalData(context, realm, defaults) },
        sessionIsRunning = { isSessionRunning() },
    )

    /** Set by the root to the live session's state; a switch is refused while it is true. */
    @Volatile
    var isSessionRunning: () -> Boolean = { false }

    /**
     * Open a Realm for [env]. The caller owns the returned [RealmScope] and is
     * responsible for closing it.
     */
    fun openRealm(env: AppEnvironment): RealmScope {
        val scope = RealmScope(
            context = context,
            realmName = environment.storageRealm(env),
            realmEnv = environment,
            updates = updates,
            defaults = defaults,
            secrets = secrets,
        )
        // Only the newest scope gets foreground retries and background flushes. An earlier scope
        // is dropped from here but is not closed.
        active = scope
        return scope
    }

    /** Resume syncing as the app comes to the foreground. */
    fun onForeground() {
        // Before the first openRealm there is no scope, and this does nothing.
        active?.sync?.retryAll()
    }

    /** Hand one log line to the active realm's diagnostics. */
    fun recordDiagnostic(line: String) {
        active?.diagnostics?.record(line)
    }

    /** Upload queued diagnostics as the app backgrounds. */
    fun onBackground() {
        active?.diagnostics?.flush()
    }
}
