/*
 * Keeps per-account JSON caches of remote session summaries and piece shapes, each in the file
 * that RemoteCache.file picks for a slot and account. A null account skips every operation. Reads
 * return null when the file is missing or cannot be decoded. Writes go to a ".tmp" sibling, then
 * replace the target, and any failure is silently dropped.
 */
package app.zenmerex.android.app

import android.content.Context
import app.zenmerex.android.domain.DomainJson
import app.zenmerex.android.persistence.RemoteCache
import app.zenmerex.android.persistence.StorageRealm
import app.zenmerex.android.sync.PieceShape
import app.zenmerex.android.sync.RemoteSessionSummary
import java.io.File
import java.util.UUID
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable

object RemoteCaches {
    fun sessions(context: Context, realm: StorageRealm, account: Int?): List<RemoteSessionSummary>? {
        // A null account reads as "no cache", the same result as a missing file.
        account ?: return null
        val file = RemoteCache.file(context, realm, RemoteCache.Slot.Sessions, account)
        if (!file.exists()) return null
        // The nullable list serializer lets a file holding JSON null decode to null; any read or
        // parse exception also becomes null through getOrNull.
        return runCatching { DomainJson.json.decodeFromString(ListSerializer(RemoteSessionSummary.serializer()).nullable, file.readText()) }.getOrNull()
    }

    fun storeSessions(context: Context, realm: StorageRealm, account: Int?, value: List<RemoteSessionSummary>) {
        account ?: return
        // runCatching swallows every error, so callers never learn that a store failed.
        runCatching {
            val file = RemoteCache.file(context, realm, RemoteCache.Slot.Sessions, account)
            file.parentFile?.mkdirs()
            // Write to a temporary file first, then move it into place; copy if the rename fails.
            val pending = File(file.parentFile, file.name + ".tmp")
            pending.writeText(DomainJson.json.encodeToString(ListSerializer(RemoteSessionSummary.serializer()), value))
            if (!pending.renameTo(file)) { file.writeText(pending.readText()); pending.delete() }
        }
    }

    fun removeSessions(context: Context, realm: StorageRealm, account: Int?, ids: Set<UUID>) {
        account ?: return
        // An empty id set returns before any file is read.
        if (ids.isEmpty()) return
        // If there is no cache or it cannot be read, there is nothing to remove.
        val cached = sessions(context, realm, account) ?: return
        val retained = cached.filterNot { it.id in ids }
        // Rewrites only when something matched: five cached entries with two matching ids store
        // three, while zero matches leave the file untouched.
        if (retained.size != cached.size) storeSessions(context, realm, account, retained)
    }

    fun shapes(context: Context, realm: StorageRealm, account: Int?): List<PieceShape>? {
        account ?: return null
        // Shapes live under the Benchmarks slot, separate from the sessions file.
        val file = RemoteCache.file(context, realm, RemoteCache.Slot.Benchmarks, account)
        if (!file.exists()) return null
        return runCatching { DomainJson.json.decodeFromString(ListSerializer(PieceShape.serializer()).nullable, file.readText()) }.getOrNull()
    }

    fun storeShapes(context: Context, realm: StorageRealm, account: Int?, value: List<PieceShape>) {
        account ?: return
        runCatching {
            val file = RemoteCache.file(context, realm, RemoteCache.Slot.Benchmarks, account)
            file.parentFile?.mkdirs()
            // Write to a temporary file first, then move it into place; copy if the rename fails.
            val pending = File(file.parentFile, file.name + ".tmp")
            pending.writeText(DomainJson.json.encodeToString(ListSerializer(PieceShape.serializer()), value))
            if (!pending.renameTo(file)) { file.writeText(pending.readText()); pending.delete() }
        }
    }
}
