/*
 * Implements ZenmeRexDatabase with Room's open-delegate model for two tables, StoredSession and
 * StoredWorkoutTemplate. When a connection opens, Room uses the delegate from createOpenDelegate
 * to create the tables in a fresh file and to run the pre- and post-migration hooks. It also uses
 * the delegate to check that the on-disk schema matches the column lists built in
 * onValidateSchema. The invalidation tracker and clearAllTables name the same two tables, so
 * observers and clearing both cover the whole schema. Each DAO is built lazily on the first call
 * to sessions() or templates() and then reused for the life of this object.
 */
package app.zenmerex.android.persistence

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.TableInfo.Column
import androidx.room.util.TableInfo.ForeignKey
import androidx.room.util.TableInfo.Index
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

class ZenmeRexDatabase_Impl : ZenmeRexDatabase() {
  /**
   * lazy builds SessionDao_Impl once, on first access, and hands the same instance to every later
   * sessions() call; the default lazy mode is synchronized, so concurrent first calls still create
   * only one instance.
   */
  private val _sessionDao: Lazy<SessionDao> = lazy {
    SessionDao_Impl(this)
  }

  private val _templateDao: Lazy<TemplateDao> = lazy {
    TemplateDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Passes schema version 4 plus the identity and legacy identity hashes; the identity hash must
    // equal the one written into room_master_table in createAllTables, because Room compares the
    // stored hash with this one when it opens the database.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(4, "5c1638dd7458049ad5542f4f2e3209ca", "116007c801636bd882e12c11d12ae11c") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // IF NOT EXISTS keeps a repeated call from failing on a table that already exists; id is
        // the only primary-key column, and the columns without NOT NULL may hold null.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `StoredSession` (`id` TEXT NOT NULL, `templateId` TEXT, `templateTitleSnapshot` TEXT, `startedAt` INTEGER NOT NULL, `endedAt` INTEGER, `eventsJSON` TEXT NOT NULL, `recordingJSON` TEXT, `splitsJSON` TEXT NOT NULL, `endSummaryJSON` TEXT, `performedRunsJSON` TEXT, `ownerAccountId` INTEGER, `ergTypeRaw` TEXT, `timeZoneIdentifier` TEXT, `clubNote` TEXT, `clubCounted` INTEGER, `effortRatio` REAL, `logbookTarget` TEXT, PRIMARY KEY(`id`))")
        // The DEFAULT clauses let inserts that leave those columns out still succeed; the same
        // defaults appear in onValidateSchema, whose column check compares them against the
        // database.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `StoredWorkoutTemplate` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `blocksJSON` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `ownerAccountId` INTEGER, `restModeRaw` TEXT NOT NULL DEFAULT 'timed', `ergTypeRaw` TEXT NOT NULL DEFAULT 'rower', `isPlanless` INTEGER NOT NULL DEFAULT 0, `resolvesErgAtStart` INTEGER NOT NULL DEFAULT 0, `descriptionText` TEXT, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Keeps the identity hash in a single row; INSERT OR REPLACE overwrites an earlier hash
        // instead of adding a second row.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5c1638dd7458049ad5542f4f2e3209ca')")
      }

      // Removes only the two data tables and leaves room_master_table, so the next createAllTables
      // rewrites its hash row.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `StoredSession`")
        connection.execSQL("DROP TABLE IF EXISTS `StoredWorkoutTemplate`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Sets up change tracking on every open, so the invalidation tracker can notify observers
        // of writes to the two tables.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Removes full-text-search sync triggers before migrations run; this schema declares no
        // FTS tables, which is why the shadow-table map in createInvalidationTracker is empty.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected TableInfo for each table and compares it with what read() finds on
      // disk; the first mismatch returns a failed result that holds both descriptions, and tables
      // after it are not checked.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsStoredSession: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column takes the name, SQL type, not-null flag, position in the primary key, default
        // value and origin; here id is TEXT, not null, key position 1 and has no default, while
        // every other column has position 0.
        _columnsStoredSession.put("id", Column("id", "TEXT", true, 1, null, 1))
        _columnsStoredSession.put("templateId", Column("templateId", "TEXT", false, 0, null, 1))
        _columnsStoredSession.put("templateTitleSnapshot", Column("templateTitleSnapshot", "TEXT", false, 0, null, 1))
        _columnsStoredSession.put("startedAt", Column("startedAt", "INTEGER", true, 0, null, 1))
        _columnsStoredSession.put("endedAt", Column("endedAt", "INTEGER", false, 0, null, 1))
        _columnsStoredSession.put("eventsJSON", Column("eventsJSON", "TEXT", true, 0, null, 1))
        _columnsStoredSession.put("recordingJSON", Column("recordingJSON", "TEXT", false, 0, null, 1))
        _columnsStoredSession.put("splitsJSON", Column("splitsJSON", "TEXT", true, 0, null, 1))
        _columnsStoredSession.put("endSummaryJSON", Column("endSummaryJSON", "TEXT", false, 0, null, 1))
        _columnsStoredSession.put("performedRunsJSON", Column("performedRunsJSON", "TEXT", false, 0, null, 1))
        _columnsStoredSession.put("ownerAccountId", Column("ownerAccountId", "INTEGER", false, 0, null, 1))
        _columnsStoredSession.put("ergTypeRaw", Column("ergTypeRaw", "TEXT", false, 0, null, 1))
        _columnsStoredSession.put("timeZoneIdentifier", Column("timeZoneIdentifier", "TEXT", false, 0, null, 1))
        _columnsStoredSession.put("clubNote", Column("clubNote", "TEXT", false, 0, null, 1))
        _columnsStoredSession.put("clubCounted", Column("clubCounted", "INTEGER", false, 0, null, 1))
        _columnsStoredSession.put("effortRatio", Column("effortRatio", "REAL", false, 0, null, 1))
        _columnsStoredSession.put("logbookTarget", Column("logbookTarget", "TEXT", false, 0, null, 1))
        val _foreignKeysStoredSession: MutableSet<ForeignKey> = mutableSetOf()
        val _indicesStoredSession: MutableSet<Index> = mutableSetOf()
        val _infoStoredSession: TableInfo = TableInfo("StoredSession", _columnsStoredSession, _foreignKeysStoredSession, _indicesStoredSession)
        val _existingStoredSession: TableInfo = read(connection, "StoredSession")
        // Equality covers the columns, foreign keys and indices; the foreign-key and index sets
        // are empty here, so only the columns and their attributes decide the result.
        if (!_infoStoredSession.equals(_existingStoredSession)) {
          return RoomOpenDelegate.ValidationResult(false, "StoredSession(app.zenmerex.android.persistence.StoredSession).\n" +
                  " Expected:\n" + _infoStoredSession + "\n" +
                  " Found:\n" + _existingStoredSession)
        }
        val _columnsStoredWorkoutTemplate: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsStoredWorkoutTemplate.put("id", Column("id", "TEXT", true, 1, null, 1))
        _columnsStoredWorkoutTemplate.put("title", Column("title", "TEXT", true, 0, null, 1))
        _columnsStoredWorkoutTemplate.put("blocksJSON", Column("blocksJSON", "TEXT", true, 0, null, 1))
        _columnsStoredWorkoutTemplate.put("createdAt", Column("createdAt", "INTEGER", true, 0, null, 1))
        _columnsStoredWorkoutTemplate.put("updatedAt", Column("updatedAt", "INTEGER", true, 0, null, 1))
        _columnsStoredWorkoutTemplate.put("ownerAccountId", Column("ownerAccountId", "INTEGER", false, 0, null, 1))
        // Defaults are kept as SQL literal text, so 'timed' keeps its quotes to match the DEFAULT
        // clause in createAllTables.
        _columnsStoredWorkoutTemplate.put("restModeRaw", Column("restModeRaw", "TEXT", true, 0, "'timed'", 1))
        _columnsStoredWorkoutTemplate.put("ergTypeRaw", Column("ergTypeRaw", "TEXT", true, 0, "'rower'", 1))
        _columnsStoredWorkoutTemplate.put("isPlanless", Column("isPlanless", "INTEGER", true, 0, "0", 1))
        _columnsStoredWorkoutTemplate.put("resolvesErgAtStart", Column("resolvesErgAtStart", "INTEGER", true, 0, "0", 1))
        _columnsStoredWorkoutTemplate.put("descriptionText", Column("descriptionText", "TEXT", false, 0, null, 1))
        val _foreignKeysStoredWorkoutTemplate: MutableSet<ForeignKey> = mutableSetOf()
        val _indicesStoredWorkoutTemplate: MutableSet<Index> = mutableSetOf()
        val _infoStoredWorkoutTemplate: TableInfo = TableInfo("StoredWorkoutTemplate", _columnsStoredWorkoutTemplate, _foreignKeysStoredWorkoutTemplate, _indicesStoredWorkoutTemplate)
        val _existingStoredWorkoutTemplate: TableInfo = read(connection, "StoredWorkoutTemplate")
        if (!_infoStoredWorkoutTemplate.equals(_existingStoredWorkoutTemplate)) {
          return RoomOpenDelegate.ValidationResult(false, "StoredWorkoutTemplate(app.zenmerex.android.persistence.StoredWorkoutTemplate).\n" +
                  " Expected:\n" + _infoStoredWorkoutTemplate + "\n" +
                  " Found:\n" + _existingStoredWorkoutTemplate)
        }
        // Reached only when both tables match; a null message marks success.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Both maps stay empty because the schema has no FTS shadow tables and no views that map to
    // base tables.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // The trailing names are the tables that observers can watch; a table left out of this list
    // would never signal an invalidation.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "StoredSession", "StoredWorkoutTemplate")
  }

  public override fun clearAllTables() {
    // The false argument says the schema has no foreign keys, in line with the empty foreign-key
    // sets in validation; all rows in both tables are deleted.
    super.performClear(false, "StoredSession", "StoredWorkoutTemplate")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Each DAO reports the type-converter classes it needs, keyed by its DAO interface.
    _typeConvertersMap.put(SessionDao::class, SessionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(TemplateDao::class, TemplateDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // Returns an empty set, and createAutoMigrations returns an empty list, because this database
    // declares no automatic migrations.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the same SessionDao instance on every call after the first.
   */
  public override fun sessions(): SessionDao = _sessionDao.value

  public override fun templates(): TemplateDao = _templateDao.value
}
