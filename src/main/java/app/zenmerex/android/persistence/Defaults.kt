package app.zenmerex.android.persistence

/**
 * Key → value store the app persists everything to, backed by
 * Preferences DataStore (see [DataStoreDefaults]).
 * Reads are synchronous snapshots of an in-memory cache; writes go to the backing store
 * asynchronously. Last-write-wins.
 */
interface Defaults {
    fun string(key: String): String?
    fun setString(key: String, value: String?)

    /**
     * Absence reads as 0, so callers can't tell an unset key from a stored 0.
     */
    fun int(key: String): Int
    fun setInt(key: String, value: Int)

    fun boolean(key: String): Boolean?
    fun bool(key: String): Boolean = boolean(key) ?: false
    fun setBoolean(key: String, value: Boolean)

    fun stringList(key: String): List<String>?
    fun setStringList(key: String, value: List<String>)

    /**
     * Removing an absent key does nothing.
     */
    fun remove(key: String)
    fun keys(): Set<String>
}
