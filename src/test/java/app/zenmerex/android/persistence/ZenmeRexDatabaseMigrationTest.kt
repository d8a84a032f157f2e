/*
 * Builds a version-1 database file by hand with raw SQLite and opens it through RoomStack. The
 * test then checks that the store ends at schema version 4 without losing its rows. The
 * hand-written file must sit at the path that RoomStack.storeFileName gives for the same realm, so
 * that open finds it instead of creating a new store. Rows written before the migration must come
 * back with their old values. Columns added later must be null, and columns with version-1
 * defaults must hold those defaults.
 */
package app.zenmerex.android.persistence

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = android.app.Application::class)
class ZenmeRexDatabaseMigrationTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val realm = NamedRealm("Production", "")

    /** A store as version 1 wrote it: no recording, effort, logbook or description columns. */
    private fun writeVersion1Store(sessionId: UUID, templateId: UUID) {
        // The same path RoomStack.open uses for this realm.
        val file = context.getDatabasePath(RoomStack.storeFileName(realm))
        file.parentFile?.mkdirs()
        // Raw SQLite rather than Room, so the tables are exactly the version-1 layout with none of
        // the later columns.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE `StoredSession` (`id` TEXT NOT NULL, `templateId` TEXT, `templateTitleSnapshot` TEXT, `startedAt` INTEGER NOT NULL, `endedAt` INTEGER, `eventsJSON` TEXT NOT NULL, `splitsJSON` TEXT NOT NULL, `endSummaryJSON` TEXT, `performedRunsJSON` TEXT, `ownerAccountId` INTEGER, `ergTypeRaw` TEXT, `timeZoneIdentifier` TEXT, `clubNote` TEXT, `clubCounted` INTEGER, PRIMARY KEY(`id`))")
            db.execSQL("CREATE TABLE `StoredWorkoutTemplate` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `blocksJSON` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `ownerAccountId` INTEGER, `restModeRaw` TEXT NOT NULL DEFAULT 'timed', `ergTypeRaw` TEXT NOT NULL DEFAULT 'rower', `isPlanless` INTEGER NOT NULL DEFAULT 0, `resolvesErgAtStart` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))")
            // The ids are stored as uppercase text; the later byId lookups by UUID must find them
            // in that form.
            db.execSQL(
                "INSERT INTO StoredSession (id, startedAt, eventsJSON, splitsJSON, ownerAccountId) VALUES (?, ?, ?, ?, ?)",
                arrayOf<Any>(sessionId.toString().uppercase(), 1_700_000_000_000L, "[]", "", 7),
            )
            // restModeRaw, ergTypeRaw and the flag columns are omitted, so they take the DEFAULT
            // values declared above.
            db.execSQL(
                "INSERT INTO StoredWorkoutTemplate (id, title, blocksJSON, createdAt, updatedAt) VALUES (?, ?, ?, ?, ?)",
                arrayOf<Any>(templateId.toString().uppercase(), "2k test", "[]", 1_700_000_000_000L, 1_700_000_000_000L),
            )
            // Setting user_version to 1 makes Room run its migrations from 1 when the store is
            // opened.
            db.version = 1
        }
    }

    @Test
    fun version1StoreMigratesTo4KeepingItsRows() = runBlocking {
        val sessionId = UUID.randomUUID()
        val templateId = UUID.randomUUID()
        writeVersion1Store(sessionId, templateId)

        val stack = RoomStack.open(context, realm, log = {})
        try {
            // The store was opened from the file, and the relocated list is empty.
            assertFalse(stack.isInMemory)
            assertTrue(stack.relocated.isEmpty())
            // Reads the schema version straight from the open SQLite handle after the migration
            // chain.
            assertEquals(4, stack.database.openHelper.readableDatabase.version)

            val session = stack.database.sessions().byId(sessionId)!!
            assertEquals(Instant.ofEpochMilli(1_700_000_000_000L), session.startedAt)
            assertEquals(7, session.ownerAccountId)
            // Columns added after version 1 come back null for a row that existed before them.
            assertNull(session.recordingJSON)
            assertNull(session.effortRatio)
            assertNull(session.logbookTarget)

            val template = stack.database.templates().byId(templateId)!!
            assertEquals("2k test", template.title)
            // 'timed' is the version-1 column default, kept through the migration.
            assertEquals("timed", template.restModeRaw)
            assertNull(template.descriptionText)
        } finally {
            // Closed in finally so the file handle is released even when an assertion fails.
            stack.close()
        }
    }
}
