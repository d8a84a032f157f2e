/*
 * Implements the key-value store on Preferences DataStore, with an in-memory map answering every
 * read and background DataStore edits persisting every change. The constructor seeds the map once,
 * blocking, from whatever the store holds, so reads are valid right after construction. Each
 * setter updates the map first and then queues an edit through the private write helper, and
 * remove uses the removed value's type to pick the stored key. String lists live in the store as
 * JSON text under the key plus a suffix, and the seeding step maps them back to the plain key.
 */
package app.zenmerex.android.persistence

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * [Defaults] over Preferences DataStore.
 *
 * Synchronous reads are served from an in-memory mirror over a concurrent map, seeded once at
 * construction by a blocking read of the stored preferences.
 *
 * Writes are fire-and-forget on [scope]; [remove] clears the mirror synchronously.
 *
 * List values are encoded as JSON in an internal `<key>.#list` String entry, and
 * [stringList]/[setStringList] translate transparently.
 */
class DataStoreDefaults(
    private val store: DataStore<Preferences>,
    private val scope: CoroutineScope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO.limitedParallelism(1),
    ),
) : Defaults {

    /** Concurrent mirror; seeded synchronously once at construction. */
    private val mirror = ConcurrentHashMap<String, Any>()

    /**
     * A failed or throwing read is swallowed and leaves the mirror empty, so the instance still
     * starts with no values.
     */
    init {
        runCatching {
            runBlocking { store.data.first() }
        }.getOrNull()?.asMap()?.forEach { (pref, raw) ->
            if (raw == null) return@forEach
            // Any String entry whose name ends in the list suffix is read as a list; for example
            // "tags.#list" holding ["a","b"] lands in the mirror as "tags" → [a, b].
            val isStringList = raw is String && pref.name.endsWith(LIST_MARK)
            if (isStringList) {
                // A list entry whose JSON cannot be decoded is left out of the mirror entirely.
                decodeStringList(raw)?.let { mirror[pref.name.removeSuffix(LIST_MARK)] = it }
            } else {
                mirror[pref.name] = raw
            }
        }
    }

    /**
     * The safe cast returns null both when the key is absent and when it holds another type, such
     * as an Int.
     */
    override fun string(key: String): String? = mirror[key] as? String

    override fun setString(key: String, value: String?) {
        if (value == null) {
            remove(key)
            return
        }
        mirror[key] = value
        write { it[stringPreferencesKey(key)] = value }
    }

    /**
     * Returns 0 both for a missing key and for a key holding a non-Int value.
     */
    override fun int(key: String): Int = (mirror[key] as? Int) ?: 0

    override fun setInt(key: String, value: Int) {
        mirror[key] = value
        write { it[intPreferencesKey(key)] = value }
    }

    override fun boolean(key: String): Boolean? {
        return mirror[key] as? Boolean
    }

    override fun setBoolean(key: String, value: Boolean) {
        mirror[key] = value
        write { it[booleanPreferencesKey(key)] = value }
    }

    @Suppress("UNCHECKED_CAST")
    override fun stringList(key: String): List<String>? {
        return mirror[key] as? List<String>
    }

    override fun setStringList(key: String, value: List<String>) {
        // Copies the caller's list so that later changes to it do not alter the mirrored value.
        val list = value.toList()
        mirror[key] = list
        write { it[stringPreferencesKey(key + LIST_MARK)] = encodeStringList(list) }
    }

    override fun remove(key: String) {
        // A key absent from the mirror issues no write at all; otherwise the removed value's
        // runtime type picks which typed preference key to delete.
        val existing = mirror.remove(key) ?: return
        write { prefs ->
            when (existing) {
                is Int -> prefs.remove(intPreferencesKey(key))
                is Boolean -> prefs.remove(booleanPreferencesKey(key))
                is List<*> -> prefs.remove(stringPreferencesKey(key + LIST_MARK))
                else -> prefs.remove(stringPreferencesKey(key))
            }
        }
    }

    override fun keys(): Set<String> = mirror.keys.toSet()

    @Throws(InterruptedException::class)
    fun awaitWrites() = runBlocking {
        // Joins only the writes launched before this call; with the default single-parallelism
        // dispatcher, at most one write coroutine runs at a time.
        scope.coroutineContext.job.children.toList().forEach { it.join() }
    }

    private fun write(block: (MutablePreferences) -> Unit) {
        // Errors from the edit are discarded, so after a failed write the mirror and the file
        // disagree until a later write succeeds.
        scope.launch { runCatching { store.edit { block(it) } } }
    }

    companion object {
        /** DataStore file stem. */
        const val fileName = "zenmerex"

        /** Marks a String Preferences entry holding an encoded List<String> under key + suffix. */
        private const val LIST_MARK = ".#list"

        private val listCodec: KSerializer<List<String>> = ListSerializer(String.serializer())

        private fun encodeStringList(list: List<String>): String =
            Json.encodeToString(listCodec, list)

        private fun decodeStringList(raw: String): List<String>? =
            runCatching { Json.decodeFromString(listCodec, raw) }.getOrNull()

        /**
         * Stores the file as files/datastore/zenmerex.preferences_pb and creates the parent folder
         * before DataStore opens it.
         */
        fun open(context: Context): DataStoreDefaults = DataStoreDefaults(
            store = PreferenceDataStoreFactory.create(
                produceFile = {
                    val file = File(context.filesDir, "datastore/$fileName.preferences_pb")
                    file.parentFile?.mkdirs()
                    file
                },
            ),
        )
    }
}
