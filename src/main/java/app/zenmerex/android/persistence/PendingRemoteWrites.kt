package app.zenmerex.android.persistence

/**
 * Tracks, per account, which remote settings (and which sub-keys within them)
 * have local writes that haven't been confirmed remotely yet.
 *
 * - [mark] records a pending write, [clear] drops it again;
 * - [isPending] tells whether a write is still outstanding;
 * - [adopt] decides whether a remote value replaces the local one.
 */
class PendingRemoteWrites(
    private val defaults: Defaults,
    private val account: () -> Int?
) {
    private fun key(setting: RemoteSetting): String {
        val base = "remotePending.${setting.raw}"
        // Each account gets its own key, e.g. raw "theme" with account 7 gives
        // "remotePending.theme.7"; with no account the bare base key is used.
        return account()?.let { "$base.$it" } ?: base
    }

    /** The sub-keys of this setting that currently have a pending write. */
    fun pending(setting: RemoteSetting): Set<String> = defaults.stringList(key(setting))?.toSet() ?: emptySet()

    /** Whether this setting's sub-key has a pending write. */
    fun isPending(setting: RemoteSetting, subKey: String = ""): Boolean = pending(setting).contains(subKey)

    /** Marks this setting's sub-key as having a pending write. */
    fun mark(setting: RemoteSetting, subKey: String = "") {
        // Set union drops duplicate marks; sorting keeps the stored list in a stable order.
        defaults.setStringList(key(setting), (pending(setting) + subKey).sorted())
    }

    /** Removes the given sub-keys from this setting's pending writes. */
    fun clear(setting: RemoteSetting, subKeys: Collection<String>) {
        defaults.setStringList(key(setting), (pending(setting) - subKeys.toSet()).sorted())
    }

    /** Removes a single sub-key from this setting's pending writes. */
    fun clear(setting: RemoteSetting, subKey: String = "") {
        clear(setting, listOf(subKey))
    }

    /**
     * Decides between a remote and a local value:
     * - remote absent -> local returned, nothing cleared;
     * - a pending local write that differs from remote -> local returned,
     *   the pending mark stays;
     * - otherwise -> remote passed to [apply], the pending mark cleared, and
     *   null returned.
     */
    fun <V> adopt(setting: RemoteSetting, subKey: String = "", remote: V?, local: V?, apply: (V) -> Unit): V? {
        val owed = isPending(setting, subKey)
        // remote absent: there's nothing to adopt, so keep what this device has.
        if (remote == null) {
            return local
        }
        // A pending write whose local value still differs means remote hasn't caught up, so local
        // wins; an equal value confirms the write.
        if (owed && local != remote) {
            return local
        }
        apply(remote)
        // Runs only after apply returns, so a throwing apply leaves the mark pending.
        clear(setting, subKey)
        return null
    }
}
