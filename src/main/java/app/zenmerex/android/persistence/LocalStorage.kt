package app.zenmerex.android.persistence

import android.content.Context
import java.io.File

/** Deletes or locates the local artifacts belonging to a [StorageRealm]. */
object LocalStorage {
    /**
     * Deletes the SQLite files listed by `storeFiles` and the HTTP cache directory
     * for [realm], plus the [PendingAskCache] key scoped to that realm.
     */
    fun wipeLocalData(context: Context, realm: StorageRealm, defaults: Defaults) {
        val store = context.getDatabasePath(RoomStack.storeFileName(realm))
        // Falls back to filesDir if the database path has no parent.
        val directory = store.parentFile ?: context.filesDir
        for (file in RoomStack.storeFiles(directory, store.name)) {
            // A failed delete returns false and is ignored, so the wipe continues.
            file.delete()
        }
        RemoteCache.directory(context, realm).deleteRecursively()
        // Must build the same key as PendingAskCache.scopedKey, or the pending asks survive a
        // wipe.
        defaults.remove("${PendingAskCache.key}${realm.storageSuffix}")
    }

    /** The disk path for [realm]'s pending effort queue. */
    fun pendingQueueFile(context: Context, realm: StorageRealm): File =
        File(context.filesDir, "sync-pending${realm.storageSuffix}.json")
}
