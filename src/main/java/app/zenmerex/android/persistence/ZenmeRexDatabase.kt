/*
 * Declares the Room database over the session and workout-template tables, together with the
 * hand-written schema migrations from version 1 to the current version 4. Each migration only adds
 * nullable columns, so existing rows keep their data and get null in the new columns.
 */
package app.zenmerex.android.persistence

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Room database. Version 2 adds the nullable `recordingJSON` column. Version 3 adds the
 * optional `effortRatio` and `logbookTarget` columns. Version 4 adds the optional template
 * `descriptionText` column.
 */
@Database(
    entities = [StoredSession::class, StoredWorkoutTemplate::class],
    version = 4,
    exportSchema = false,
)
abstract class ZenmeRexDatabase : RoomDatabase() {

    /**
     * Room generates the implementation of this DAO accessor.
     */
    abstract fun sessions(): SessionDao

    abstract fun templates(): TemplateDao

    companion object {
        /** 1 → 2: add the nullable recording column. */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE StoredSession ADD COLUMN recordingJSON TEXT")
            }
        }

        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE StoredSession ADD COLUMN effortRatio REAL")
                // Both columns are added without a default value, so every existing session row
                // reads null for them.
                db.execSQL("ALTER TABLE StoredSession ADD COLUMN logbookTarget TEXT")
            }
        }

        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE StoredWorkoutTemplate ADD COLUMN descriptionText TEXT")
            }
        }

        /**
         * Room chains these steps, so a database at version 1, 2 or 3 is brought up to version 4
         * by running each later step in turn; the getter builds a new array on every access.
         */
        val migrations: Array<Migration>
            get() = arrayOf(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4)
    }
}
