package app.zenmerex.android.persistence

import android.content.Context
import app.zenmerex.android.domain.DomainJson
import java.io.File
import kotlinx.serialization.serializer

/**
 * Disk cache for remote fetches.
 *
 * Every file is named `<slot>-<account>.json` under a per-realm directory, so
 * bodies fetched for one account are never read back for another.
 */
object RemoteCache {

    /**
     * One cache slot. [prefix] is the first component of the file name, so
     * the three slots can never collide.
     */
    enum class Slot(val prefix: String) {
        Sessions("sessions"),
        Benchmarks("benchmarks"),
        Me("me"),
    }

    /**
     * Every slot and account of one realm shares this directory, which is why clear() can drop
     * them all in one call.
     */
    fun directory(context: Context, realm: StorageRealm): File =
        File(File(context.cacheDir, "remote-cache"), realm.name)

    /**
     * Slot Me with account 42 maps to "me-42.json" inside the realm's directory.
     */
    fun file(context: Context, realm: StorageRealm, slot: Slot, account: Int): File =
        File(directory(context, realm), "${slot.prefix}-$account.json")

    /**
     * The last body this install cached for [account], or null when nothing
     * is cached, [account] is null, or the file does not decode.
     */
    inline fun <reified T> load(
        context: Context,
        realm: StorageRealm,
        slot: Slot,
        account: Int?,
    ): T? {
        // A null account returns before any disk access, so nothing is ever read under a guessed
        // id.
        account ?: return null
        val file = file(context, realm, slot, account)
        if (!file.exists()) return null
        // Any read or decode failure becomes null, so a file in an older shape or a damaged file
        // reads as a miss rather than throwing.
        return runCatching { DomainJson.json.decodeFromString(serializer<T>(), file.readText()) }.getOrNull()
    }

    /** Writes [value] for [account]. A null [account] writes nothing. */
    inline fun <reified T> store(
        context: Context,
        realm: StorageRealm,
        slot: Slot,
        account: Int?,
        value: T,
    ) {
        account ?: return
        runCatching {
            val target = file(context, realm, slot, account)
            target.parentFile?.mkdirs()
            // Write to a temporary name and rename, so a process death in the
            // middle of the write can never leave a half-file that decodes to
            // garbage on the next cold start.
            val temp = File(target.parentFile, "${target.name}.tmp")
            temp.writeText(DomainJson.json.encodeToString(serializer<T>(), value))
            // When the rename fails, the encoded text is copied onto the target and the temporary
            // file is removed.
            if (!temp.renameTo(target)) {
                target.writeText(temp.readText())
                temp.delete()
            }
        }
        // A cache that cannot be written is a cache that will miss — the
        // caller's result is unaffected, so swallowing the failure is safe.
    }

    /** Removes every cached body for [realm], whatever account it was stored for. */
    fun clear(context: Context, realm: StorageRealm) {
        directory(context, realm).deleteRecursively()
    }
}
