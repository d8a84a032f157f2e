/*
 * Keeps Defaults values in a concurrent map copied from the seed. Each getter returns a value only
 * when the stored entry has the expected type, and otherwise gives null or a fallback.
 */
package app.zenmerex.android.persistence

import java.util.concurrent.ConcurrentHashMap

/** Defaults kept in a concurrent in-memory map. */
class InMemoryDefaults(seed: Map<String, Any> = emptyMap()) : Defaults {
    private val values = ConcurrentHashMap<String, Any>(seed)

    override fun string(key: String): String? = values[key] as? String

    override fun setString(key: String, value: String?) {
        if (value == null) values.remove(key) else values[key] = value
    }

    /**
     * A missing key or a non-Int entry reads as 0, so a stored 0 cannot be told apart from
     * absence.
     */
    override fun int(key: String): Int = (values[key] as? Int) ?: 0

    override fun setInt(key: String, value: Int) {
        values[key] = value
    }

    override fun boolean(key: String): Boolean? = values[key] as? Boolean

    override fun setBoolean(key: String, value: Boolean) {
        values[key] = value
    }

    override fun stringList(key: String): List<String>? = values[key] as? List<String>

    override fun setStringList(key: String, value: List<String>) {
        // Stores a copy, so later edits to the caller's list do not show up here.
        values[key] = value.toList()
    }

    override fun remove(key: String) {
        values.remove(key)
    }

    override fun keys(): Set<String> = values.keys.toSet()
}
