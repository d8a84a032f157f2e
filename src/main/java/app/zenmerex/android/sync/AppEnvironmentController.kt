package app.zenmerex.android.sync

import app.zenmerex.android.persistence.Defaults
import app.zenmerex.android.persistence.StorageRealm
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the active [AppEnvironment] and persists the user's selection in [Defaults].
 *
 * A switch clears the target environment's data store through the [wipe] callback before the new
 * selection is persisted, and is refused entirely while a training session is running
 * ([sessionIsRunning]).
 *
 * On a non-switchable build the active environment is always [baked].
 *
 * Thread-safe via a [MutableStateFlow]; [switchTo] is the only writer.
 */
class AppEnvironmentController(
    private val defaults: Defaults,
    private val wipe: RealmWipe,
    override val baked: AppEnvironment = AppEnvironment.baked,
    override val isSwitchable: Boolean = AppEnvironment.isSwitchable(),
    /**
     * True while a training session is running — switching is then refused. Defaults to never-running
     * so callers that do not gate keep the plain path.
     */
    private val sessionIsRunning: () -> Boolean = { false },
) : RealmContext {

    // Read once at construction. A later change to the stored key is not picked up until
    // [switchTo] writes it.
    private val selected = MutableStateFlow(readSelection())

    /** Observe the active environment. */
    val activeFlow: StateFlow<AppEnvironment> = selected.asStateFlow()

    override val active: AppEnvironment get() = selected.value

    /** True only when the ACTIVE environment is Production. */
    val productionIsActive: Boolean get() = active == AppEnvironment.Production

    /**
     * Persist [env] and make it active, clearing its data store first. No-op (returns false) on a
     * non-switchable build, when re-selecting the active env, or while a training session is running.
     */
    @Suppress("ReturnCount")
    fun switchTo(env: AppEnvironment): Boolean {
        // Re-selecting the active environment returns before the wipe, so the live data store is
        // never cleared by a no-op switch.
        if (!isSwitchable || env == active) return false
        if (sessionIsRunning()) return false
        // Clear the target environment's data store before persisting the new selection.
        wipe.wipe(storageRealm(env))
        // Wipe, persist, then publish. If the wipe throws, neither the stored key nor the flow has
        // changed.
        defaults.setString(SELECTION_KEY, env.raw)
        // Collectors of [activeFlow] see the new environment only after its store is cleared and
        // the choice is saved.
        selected.value = env
        return true
    }

    /** The per-environment data target. */
    fun storageRealm(env: AppEnvironment): StorageRealm =
        env.storage(baked)

    private fun readSelection(): AppEnvironment {
        if (!isSwitchable) return baked
        // A missing or unrecognised stored value falls back to [baked]. On a non-switchable build
        // the stored key is not read at all.
        return AppEnvironment.fromRaw(defaults.string(SELECTION_KEY)) ?: baked
    }

    companion object {
        const val SELECTION_KEY = "app.environment.selection"
    }
}
