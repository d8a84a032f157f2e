package app.zenmerex.android.persistence

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import java.io.File

/**
 * Owns the app's local [ZenmeRexDatabase] for one process.
 *
 * Three jobs: build it, back off when it cannot be built, and hand the result to
 * every consumer as one value.
 *
 * ## Recovery policy
 *
 * 1. Store missing            → fresh on-disk database. No recovery event.
 * 2. Store present + readable → use it as-is.
 * 3. Store present + unreadable → move the file trio aside, then a fresh on-disk database.
 *
 * If the real open still fails, the files are moved aside and the database is
 * rebuilt once more; if that fails too → an in-memory database, so rows have
 * somewhere to go for the process lifetime.
 */
class RoomStack private constructor(
    /** The opened database. */
    val database: ZenmeRexDatabase,
    /** True when no on-disk store could be opened and rows are process-lifetime only. */
    val isInMemory: Boolean,
    /** Files moved aside during a recovery this session, newest-first not guaranteed. */
    val relocated: List<File>,
) {
    /** Closes the database. */
    fun close() = database.close()

    companion object {
        /** File basename the store lives under, per realm — see [StorageRealm]. */
        fun storeFileName(realm: StorageRealm): String = "default${realm.storageSuffix}.store"

        /** The store file plus its WAL sidecars, in the shape a relocation moves them. */
        fun storeFiles(directory: File, baseName: String): List<File> =
            listOf(baseName, "$baseName-wal", "$baseName-shm").map { File(directory, it) }

        /**
         * Open the persistent store, recovering as described on the class.
         * [log] defaults to [println].
         */
        fun open(
            context: Context,
            realm: StorageRealm,
            log: (String) -> Unit = { println("[RoomStack] $it") },
        ): RoomStack {
            val name = storeFileName(realm)
            val onDisk = context.getDatabasePath(name)
            // The filesDir fallback only keeps relocation from getting a null directory.
            val dir = onDisk.parentFile ?: context.filesDir
            var relocated = emptyList<File>()

            // Probe before the real open, so an unreadable store is moved aside
            // instead of being opened.
            if (onDisk.exists() && !isReadable(onDisk)) {
                log("store $name is unreadable. Moving it aside and opening a fresh one.")
                // The list accumulates every file moved aside across both recovery passes.
                relocated = relocated + relocateCorruptStore(dir, name, log)
            }

            val fresh = build(context, name)
            try {
                // Room opens lazily, so touching writableDatabase forces the open and any
                // migrations here, where a failure can still be caught.
                fresh.openHelper.writableDatabase
                return RoomStack(
                    database = fresh,
                    isInMemory = false,
                    relocated = relocated,
                )
            } catch (t: Throwable) {
                // Any Throwable, including a failed migration, leads to the reset below.
                log("open failed: $t. Recovering by resetting the store.")
            }

            // Recovery drops the rows: the store is moved aside and rebuilt empty.
            try {
                // The failed instance is closed before its files are moved, so it stops holding
                // them.
                fresh.close()
            } catch (e: Throwable) {
                // Already dead — fall through and replace the files anyway.
            }
            // This pass also covers a store that passed the probe but failed the real open. Files
            // from the first pass are already gone and are skipped.
            relocated = relocated + relocateCorruptStore(dir, name, log)

            // Same file name, now empty, so a later run finds the store at its usual path.
            val rebuilt = build(context, name)
            try {
                rebuilt.openHelper.writableDatabase
                log("recovered with a fresh store")
                return RoomStack(
                    database = rebuilt,
                    isInMemory = false,
                    relocated = relocated,
                )
            } catch (t: Throwable) {
                log("fresh on-disk store still failed: $t. Falling back to in-memory.")
            }

            try {
                rebuilt.close()
            } catch (e: Throwable) {
                // Already dead; nevertheless, fall back to in-memory.
            }

            // isInMemory tells callers that rows written from here on do not survive the process.
            return RoomStack(
                database = inMemoryDatabase(context),
                isInMemory = true,
                relocated = relocated,
            )
        }

        /** A fresh process-lifetime store. Rows do not survive the process. */
        fun inMemory(context: Context): RoomStack = RoomStack(
            database = inMemoryDatabase(context),
            isInMemory = true,
            relocated = emptyList(),
        )

        // Builds the on-disk database with every known migration.
        private fun build(context: Context, name: String): ZenmeRexDatabase =
            Room.databaseBuilder(context.applicationContext, ZenmeRexDatabase::class.java, name)
                .addMigrations(*ZenmeRexDatabase.migrations)
                .build()

        // Only the in-memory database allows queries on the main thread.
        private fun inMemoryDatabase(context: Context): ZenmeRexDatabase =
            Room.inMemoryDatabaseBuilder(
                context.applicationContext,
                ZenmeRexDatabase::class.java,
            ).allowMainThreadQueries().build()

        /**
         * Open the file standalone, read-only, and issue one statement. This intentionally
         * does **not** reuse the real connection: a store that cannot be opened cannot be
         * recovered through it. The connection is closed before returning.
         */
        private fun isReadable(file: File): Boolean = try {
            // The empty error handler replaces the platform default, which deletes a corrupt file,
            // so the file stays available to be moved aside. count(*) always yields one row, so
            // moveToFirst is true when the query runs.
            SQLiteDatabase.openDatabase(
                file.path,
                null,
                SQLiteDatabase.OPEN_READONLY,
            ) { }
                .use { db -> db.rawQuery("SELECT count(*) FROM sqlite_master", null).use { it.moveToFirst() } }
        } catch (t: Throwable) {
            // Any failure to open or query counts as unreadable.
            false
        }

        /**
         * Move the store file and its sidecars aside so the next open can start empty.
         *
         * Each moved file is renamed with a `.corrupt-<epoch second>` suffix; a file
         * that cannot be moved is deleted instead.
         */
        internal fun relocateCorruptStore(
            directory: File,
            baseName: String,
            log: (String) -> Unit = { println("[RoomStack] $it") },
            stamp: Long = System.currentTimeMillis() / 1000,
        ): List<File> {
            val moved = mutableListOf<File>()
            for (file in storeFiles(directory, baseName)) {
                // A sidecar that was never created, such as a WAL with no writes, is skipped.
                if (!file.exists()) continue
                // All three files share one stamp so they can be matched later. With stamp 1234,
                // the store becomes "<name>.corrupt-1234".
                val parking = File(directory, "${file.name}.corrupt-$stamp")
                if (file.renameTo(parking)) {
                    log("moved ${file.name} → ${parking.name}")
                    moved += parking
                } else {
                    // Could not move. Delete so the next open starts empty.
                    file.delete()
                    log("could not move ${file.name}; removed instead")
                }
            }
            return moved
        }
    }
}
