/*
 * Stores and loads StoredWorkoutTemplate rows in the StoredWorkoutTemplate SQLite table through
 * Room. Writes go through one upsert adapter built in init, which pairs an INSERT with an UPDATE
 * keyed by id. Reads prepare a SELECT, look up each column's index by name, and rebuild each row
 * into a StoredWorkoutTemplate. UUID and Instant values pass through the shared StoredConverters
 * instance in both directions, so the stored and queried forms match. Queries return templates
 * with the most recent updatedAt first, and observeAll re-runs its query whenever Room reports a
 * change to the table.
 */
package app.zenmerex.android.persistence

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Every method reaches the database through the single __db handle passed in, so callers never
 * open, share or close connections themselves.
 */
@Suppress("ktlint:standard:max-line-length", "ktlint:standard:property-naming")
class TemplateDao_Impl(
  private val __db: RoomDatabase,
) : TemplateDao {
  /**
   * One converter instance is shared by both bind methods, every read loop and the id lookups, so
   * a UUID is written and matched as the same text and an Instant as the same Long.
   */
  private val __storedConverters: StoredConverters = StoredConverters()

  /**
   * Assigned once in init and reused by upsert and upsertAll. Under Room's upsert rules it runs
   * the INSERT first and falls back to the UPDATE when the insert hits a unique-key conflict.
   */
  private val __upsertAdapterOfStoredWorkoutTemplate: EntityUpsertAdapter<StoredWorkoutTemplate>

  init {
    this.__upsertAdapterOfStoredWorkoutTemplate = EntityUpsertAdapter<StoredWorkoutTemplate>(object : EntityInsertAdapter<StoredWorkoutTemplate>() {
      // Placeholders 1 to 11 follow this column list in order, and bind fills them by index.
      // Adding or reordering a column means changing both queries, both bind methods and the
      // constructor calls in every read path.
      protected override fun createQuery(): String = "INSERT INTO `StoredWorkoutTemplate` (`id`,`title`,`blocksJSON`,`createdAt`,`updatedAt`,`ownerAccountId`,`restModeRaw`,`ergTypeRaw`,`isPlanless`,`resolvesErgAtStart`,`descriptionText`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: StoredWorkoutTemplate) {
        // The id goes in as text from uuidToText; a null result binds SQL NULL instead of failing.
        val _tmp: String? = __storedConverters.uuidToText(entity.id)
        if (_tmp == null) {
          statement.bindNull(1)
        } else {
          statement.bindText(1, _tmp)
        }
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.blocksJSON)
        // Both timestamps are stored as the Long returned by instantToMillis, and a null result
        // binds NULL.
        val _tmp_1: Long? = __storedConverters.instantToMillis(entity.createdAt)
        if (_tmp_1 == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmp_1)
        }
        val _tmp_2: Long? = __storedConverters.instantToMillis(entity.updatedAt)
        if (_tmp_2 == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmp_2)
        }
        val _tmpOwnerAccountId: Int? = entity.ownerAccountId
        if (_tmpOwnerAccountId == null) {
          statement.bindNull(6)
        } else {
          // SQLite binds integers only as 64-bit, so the Int is widened. Reads narrow it back with
          // toInt, which keeps the value for anything that began as an Int.
          statement.bindLong(6, _tmpOwnerAccountId.toLong())
        }
        statement.bindText(7, entity.restModeRaw)
        statement.bindText(8, entity.ergTypeRaw)
        // Booleans are stored as integers: true binds 1 and false binds 0. Reads treat any nonzero
        // value as true.
        val _tmp_3: Int = if (entity.isPlanless) 1 else 0
        statement.bindLong(9, _tmp_3.toLong())
        val _tmp_4: Int = if (entity.resolvesErgAtStart) 1 else 0
        statement.bindLong(10, _tmp_4.toLong())
        val _tmpDescriptionText: String? = entity.descriptionText
        if (_tmpDescriptionText == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpDescriptionText)
        }
      }
    }, object : EntityDeleteOrUpdateAdapter<StoredWorkoutTemplate>() {
      // The UPDATE rewrites every column, id included. It matches the row on the id bound at
      // placeholder 12, so the id keeps the same value and only the other columns change.
      protected override fun createQuery(): String = "UPDATE `StoredWorkoutTemplate` SET `id` = ?,`title` = ?,`blocksJSON` = ?,`createdAt` = ?,`updatedAt` = ?,`ownerAccountId` = ?,`restModeRaw` = ?,`ergTypeRaw` = ?,`isPlanless` = ?,`resolvesErgAtStart` = ?,`descriptionText` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: StoredWorkoutTemplate) {
        val _tmp: String? = __storedConverters.uuidToText(entity.id)
        if (_tmp == null) {
          statement.bindNull(1)
        } else {
          statement.bindText(1, _tmp)
        }
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.blocksJSON)
        val _tmp_1: Long? = __storedConverters.instantToMillis(entity.createdAt)
        if (_tmp_1 == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmp_1)
        }
        val _tmp_2: Long? = __storedConverters.instantToMillis(entity.updatedAt)
        if (_tmp_2 == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmp_2)
        }
        val _tmpOwnerAccountId: Int? = entity.ownerAccountId
        if (_tmpOwnerAccountId == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpOwnerAccountId.toLong())
        }
        statement.bindText(7, entity.restModeRaw)
        statement.bindText(8, entity.ergTypeRaw)
        val _tmp_3: Int = if (entity.isPlanless) 1 else 0
        statement.bindLong(9, _tmp_3.toLong())
        val _tmp_4: Int = if (entity.resolvesErgAtStart) 1 else 0
        statement.bindLong(10, _tmp_4.toLong())
        val _tmpDescriptionText: String? = entity.descriptionText
        if (_tmpDescriptionText == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpDescriptionText)
        }
        // Key for the WHERE clause
        val _tmp_5: String? = __storedConverters.uuidToText(entity.id)
        if (_tmp_5 == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmp_5!!)
        }
      }
    })
  }

  /**
   * Runs as a write (second argument false means not read-only) inside a transaction (third
   * argument true), and suspends rather than blocking the caller.
   */
  override suspend fun upsert(row: StoredWorkoutTemplate) {
    performSuspending(__db, false, true) { _connection ->
      this@TemplateDao_Impl.__upsertAdapterOfStoredWorkoutTemplate.upsert(_connection, row)
    }
  }

  /**
   * The whole list is upserted inside one transaction. If any row throws, Room rolls the
   * transaction back and none of the list is kept; an empty list writes nothing.
   */
  override suspend fun upsertAll(rows: List<StoredWorkoutTemplate>) {
    performSuspending(__db, false, true) { _connection ->
      this@TemplateDao_Impl.__upsertAdapterOfStoredWorkoutTemplate.upsert(_connection, rows)
    }
  }

  override suspend fun all(): List<StoredWorkoutTemplate> {
    // Newest updatedAt comes first. SQLite gives no fixed order among rows with equal updatedAt
    // values.
    val _sql: String = "SELECT * FROM StoredWorkoutTemplate ORDER BY updatedAt DESC"
    // Read-only and not in a transaction. The statement is prepared on the connection Room
    // supplies and closed in finally.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indices are found by name, not assumed from position, because SELECT * follows the
        // table's column order. getColumnIndexOrThrow throws if a column is missing.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfBlocksJSON: Int = getColumnIndexOrThrow(_stmt, "blocksJSON")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfOwnerAccountId: Int = getColumnIndexOrThrow(_stmt, "ownerAccountId")
        val _columnIndexOfRestModeRaw: Int = getColumnIndexOrThrow(_stmt, "restModeRaw")
        val _columnIndexOfErgTypeRaw: Int = getColumnIndexOrThrow(_stmt, "ergTypeRaw")
        val _columnIndexOfIsPlanless: Int = getColumnIndexOrThrow(_stmt, "isPlanless")
        val _columnIndexOfResolvesErgAtStart: Int = getColumnIndexOrThrow(_stmt, "resolvesErgAtStart")
        val _columnIndexOfDescriptionText: Int = getColumnIndexOrThrow(_stmt, "descriptionText")
        val _result: MutableList<StoredWorkoutTemplate> = mutableListOf<StoredWorkoutTemplate>()
        // step returns false after the last row, so an empty table gives an empty list rather than
        // null.
        while (_stmt.step()) {
          val _tmpId: UUID
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfId)
          }
          // A NULL id, or one textToUuid maps to null, reaches error(). That throws
          // IllegalStateException and aborts the whole query, so callers get no partial list.
          val _tmp_1: UUID? = __storedConverters.textToUuid(_tmp)
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'java.util.UUID', but it was NULL.")
          } else {
            _tmpId = _tmp_1
          }
          val _tmpTitle: String
          // Title, blocksJSON, restModeRaw and ergTypeRaw are read with getText and no NULL check,
          // so the mapping relies on these columns always holding text.
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpBlocksJSON: String
          _tmpBlocksJSON = _stmt.getText(_columnIndexOfBlocksJSON)
          val _tmpCreatedAt: Instant
          val _tmp_2: Long?
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getLong(_columnIndexOfCreatedAt)
          }
          // Both timestamps go back through millisToInstant. As with the id, a null result throws
          // and ends the query.
          val _tmp_3: Instant? = __storedConverters.millisToInstant(_tmp_2)
          if (_tmp_3 == null) {
            error("Expected NON-NULL 'java.time.Instant', but it was NULL.")
          } else {
            _tmpCreatedAt = _tmp_3
          }
          val _tmpUpdatedAt: Instant
          val _tmp_4: Long?
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getLong(_columnIndexOfUpdatedAt)
          }
          val _tmp_5: Instant? = __storedConverters.millisToInstant(_tmp_4)
          if (_tmp_5 == null) {
            error("Expected NON-NULL 'java.time.Instant', but it was NULL.")
          } else {
            _tmpUpdatedAt = _tmp_5
          }
          val _tmpOwnerAccountId: Int?
          if (_stmt.isNull(_columnIndexOfOwnerAccountId)) {
            _tmpOwnerAccountId = null
          } else {
            _tmpOwnerAccountId = _stmt.getLong(_columnIndexOfOwnerAccountId).toInt()
          }
          val _tmpRestModeRaw: String
          _tmpRestModeRaw = _stmt.getText(_columnIndexOfRestModeRaw)
          val _tmpErgTypeRaw: String
          _tmpErgTypeRaw = _stmt.getText(_columnIndexOfErgTypeRaw)
          val _tmpIsPlanless: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfIsPlanless).toInt()
          // Any nonzero stored value becomes true. For example, 1 maps to true and 0 maps to
          // false.
          _tmpIsPlanless = _tmp_6 != 0
          val _tmpResolvesErgAtStart: Boolean
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfResolvesErgAtStart).toInt()
          _tmpResolvesErgAtStart = _tmp_7 != 0
          val _tmpDescriptionText: String?
          if (_stmt.isNull(_columnIndexOfDescriptionText)) {
            _tmpDescriptionText = null
          } else {
            _tmpDescriptionText = _stmt.getText(_columnIndexOfDescriptionText)
          }
          _result.add(StoredWorkoutTemplate(_tmpId, _tmpTitle, _tmpBlocksJSON, _tmpCreatedAt, _tmpUpdatedAt, _tmpOwnerAccountId, _tmpRestModeRaw, _tmpErgTypeRaw, _tmpIsPlanless, _tmpResolvesErgAtStart, _tmpDescriptionText))
        }
        // The list is returned from the lambda, and performSuspending hands it back. The finally
        // block closes the statement even when a row throws.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a Flow built by createFlow that is not run inside a transaction and watches only the
   * StoredWorkoutTemplate table. Collecting it runs the query, then runs it again and emits a
   * fresh list each time Room invalidates that table, including after upsert, upsertAll and
   * deleteById.
   */
  override fun observeAll(): Flow<List<StoredWorkoutTemplate>> {
    val _sql: String = "SELECT * FROM StoredWorkoutTemplate ORDER BY updatedAt DESC"
    return createFlow(__db, false, arrayOf("StoredWorkoutTemplate")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Each run maps rows exactly as all() does: by-name column lookup, the same converters,
        // and the same NULL checks that throw for id and timestamps.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfBlocksJSON: Int = getColumnIndexOrThrow(_stmt, "blocksJSON")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfOwnerAccountId: Int = getColumnIndexOrThrow(_stmt, "ownerAccountId")
        val _columnIndexOfRestModeRaw: Int = getColumnIndexOrThrow(_stmt, "restModeRaw")
        val _columnIndexOfErgTypeRaw: Int = getColumnIndexOrThrow(_stmt, "ergTypeRaw")
        val _columnIndexOfIsPlanless: Int = getColumnIndexOrThrow(_stmt, "isPlanless")
        val _columnIndexOfResolvesErgAtStart: Int = getColumnIndexOrThrow(_stmt, "resolvesErgAtStart")
        val _columnIndexOfDescriptionText: Int = getColumnIndexOrThrow(_stmt, "descriptionText")
        val _result: MutableList<StoredWorkoutTemplate> = mutableListOf<StoredWorkoutTemplate>()
        while (_stmt.step()) {
          val _tmpId: UUID
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfId)
          }
          val _tmp_1: UUID? = __storedConverters.textToUuid(_tmp)
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'java.util.UUID', but it was NULL.")
          } else {
            _tmpId = _tmp_1
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpBlocksJSON: String
          _tmpBlocksJSON = _stmt.getText(_columnIndexOfBlocksJSON)
          val _tmpCreatedAt: Instant
          val _tmp_2: Long?
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getLong(_columnIndexOfCreatedAt)
          }
          val _tmp_3: Instant? = __storedConverters.millisToInstant(_tmp_2)
          if (_tmp_3 == null) {
            error("Expected NON-NULL 'java.time.Instant', but it was NULL.")
          } else {
            _tmpCreatedAt = _tmp_3
          }
          val _tmpUpdatedAt: Instant
          val _tmp_4: Long?
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getLong(_columnIndexOfUpdatedAt)
          }
          val _tmp_5: Instant? = __storedConverters.millisToInstant(_tmp_4)
          if (_tmp_5 == null) {
            error("Expected NON-NULL 'java.time.Instant', but it was NULL.")
          } else {
            _tmpUpdatedAt = _tmp_5
          }
          val _tmpOwnerAccountId: Int?
          if (_stmt.isNull(_columnIndexOfOwnerAccountId)) {
            _tmpOwnerAccountId = null
          } else {
            _tmpOwnerAccountId = _stmt.getLong(_columnIndexOfOwnerAccountId).toInt()
          }
          val _tmpRestModeRaw: String
          _tmpRestModeRaw = _stmt.getText(_columnIndexOfRestModeRaw)
          val _tmpErgTypeRaw: String
          _tmpErgTypeRaw = _stmt.getText(_columnIndexOfErgTypeRaw)
          val _tmpIsPlanless: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfIsPlanless).toInt()
          _tmpIsPlanless = _tmp_6 != 0
          val _tmpResolvesErgAtStart: Boolean
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfResolvesErgAtStart).toInt()
          _tmpResolvesErgAtStart = _tmp_7 != 0
          val _tmpDescriptionText: String?
          if (_stmt.isNull(_columnIndexOfDescriptionText)) {
            _tmpDescriptionText = null
          } else {
            _tmpDescriptionText = _stmt.getText(_columnIndexOfDescriptionText)
          }
          _result.add(StoredWorkoutTemplate(_tmpId, _tmpTitle, _tmpBlocksJSON, _tmpCreatedAt, _tmpUpdatedAt, _tmpOwnerAccountId, _tmpRestModeRaw, _tmpErgTypeRaw, _tmpIsPlanless, _tmpResolvesErgAtStart, _tmpDescriptionText))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one template by primary key. It returns null when no row matches and throws if the
   * matching row's id or timestamps cannot be converted.
   */
  override suspend fun byId(id: UUID): StoredWorkoutTemplate? {
    val _sql: String = "SELECT * FROM StoredWorkoutTemplate WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The lookup id is converted with the same uuidToText used when writing, so the WHERE
        // comparison matches text written by the upsert adapter.
        val _tmp: String? = __storedConverters.uuidToText(id)
        if (_tmp == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmp)
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfBlocksJSON: Int = getColumnIndexOrThrow(_stmt, "blocksJSON")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfOwnerAccountId: Int = getColumnIndexOrThrow(_stmt, "ownerAccountId")
        val _columnIndexOfRestModeRaw: Int = getColumnIndexOrThrow(_stmt, "restModeRaw")
        val _columnIndexOfErgTypeRaw: Int = getColumnIndexOrThrow(_stmt, "ergTypeRaw")
        val _columnIndexOfIsPlanless: Int = getColumnIndexOrThrow(_stmt, "isPlanless")
        val _columnIndexOfResolvesErgAtStart: Int = getColumnIndexOrThrow(_stmt, "resolvesErgAtStart")
        val _columnIndexOfDescriptionText: Int = getColumnIndexOrThrow(_stmt, "descriptionText")
        val _result: StoredWorkoutTemplate?
        if (_stmt.step()) {
          val _tmpId: UUID
          val _tmp_1: String?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfId)
          }
          val _tmp_2: UUID? = __storedConverters.textToUuid(_tmp_1)
          if (_tmp_2 == null) {
            error("Expected NON-NULL 'java.util.UUID', but it was NULL.")
          } else {
            _tmpId = _tmp_2
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpBlocksJSON: String
          _tmpBlocksJSON = _stmt.getText(_columnIndexOfBlocksJSON)
          val _tmpCreatedAt: Instant
          val _tmp_3: Long?
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getLong(_columnIndexOfCreatedAt)
          }
          val _tmp_4: Instant? = __storedConverters.millisToInstant(_tmp_3)
          if (_tmp_4 == null) {
            error("Expected NON-NULL 'java.time.Instant', but it was NULL.")
          } else {
            _tmpCreatedAt = _tmp_4
          }
          val _tmpUpdatedAt: Instant
          val _tmp_5: Long?
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmp_5 = null
          } else {
            _tmp_5 = _stmt.getLong(_columnIndexOfUpdatedAt)
          }
          val _tmp_6: Instant? = __storedConverters.millisToInstant(_tmp_5)
          if (_tmp_6 == null) {
            error("Expected NON-NULL 'java.time.Instant', but it was NULL.")
          } else {
            _tmpUpdatedAt = _tmp_6
          }
          val _tmpOwnerAccountId: Int?
          if (_stmt.isNull(_columnIndexOfOwnerAccountId)) {
            _tmpOwnerAccountId = null
          } else {
            _tmpOwnerAccountId = _stmt.getLong(_columnIndexOfOwnerAccountId).toInt()
          }
          val _tmpRestModeRaw: String
          _tmpRestModeRaw = _stmt.getText(_columnIndexOfRestModeRaw)
          val _tmpErgTypeRaw: String
          _tmpErgTypeRaw = _stmt.getText(_columnIndexOfErgTypeRaw)
          val _tmpIsPlanless: Boolean
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfIsPlanless).toInt()
          _tmpIsPlanless = _tmp_7 != 0
          val _tmpResolvesErgAtStart: Boolean
          val _tmp_8: Int
          _tmp_8 = _stmt.getLong(_columnIndexOfResolvesErgAtStart).toInt()
          _tmpResolvesErgAtStart = _tmp_8 != 0
          val _tmpDescriptionText: String?
          if (_stmt.isNull(_columnIndexOfDescriptionText)) {
            _tmpDescriptionText = null
          } else {
            _tmpDescriptionText = _stmt.getText(_columnIndexOfDescriptionText)
          }
          _result = StoredWorkoutTemplate(_tmpId, _tmpTitle, _tmpBlocksJSON, _tmpCreatedAt, _tmpUpdatedAt, _tmpOwnerAccountId, _tmpRestModeRaw, _tmpErgTypeRaw, _tmpIsPlanless, _tmpResolvesErgAtStart, _tmpDescriptionText)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes by primary key inside a write transaction. An id with no row deletes nothing and
   * raises no error.
   */
  override suspend fun deleteById(id: UUID) {
    val _sql: String = "DELETE FROM StoredWorkoutTemplate WHERE id = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id is bound in the same text form the insert adapter writes, because the comparison
        // is on text.
        val _tmp: String? = __storedConverters.uuidToText(id)
        if (_tmp == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmp)
        }
        // One step runs the DELETE. Its return value is ignored because a DELETE produces no rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list. This DAO builds its own StoredConverters in the field above rather
     * than receiving one from the database.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
