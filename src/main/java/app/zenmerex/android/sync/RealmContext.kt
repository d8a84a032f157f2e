package app.zenmerex.android.sync

/**
 * The app's realm context, supplied as an interface by the caller.
 */
interface RealmContext {
    /** The realm currently active. */
    val active: AppEnvironment

    /** The environment baked into the build. */
    val baked: AppEnvironment

    /** Whether the active realm may be switched at runtime. */
    val isSwitchable: Boolean

    /** Storage suffix of [active] relative to [baked]. */
    val activeSuffix: String get() = active.storageSuffix(baked)
}
