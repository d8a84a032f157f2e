/*
 * Stores and loads StoredSession records in the StoredSession table of a Room database, converting
 * UUIDs, Instants and Booleans to SQLite column values and back. Writes go through one upsert
 * adapter that pairs a plain INSERT with an UPDATE keyed by id, and both bind the same seventeen
 * columns in the same positional order. Each read prepares a statement on a connection supplied by
 * performSuspending or createFlow, looks up the column indices by name, builds one StoredSession
 * per row and closes the statement in a finally block. A single StoredConverters instance, created
 * with the object, handles every UUID and Instant conversion in both directions.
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
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements SessionDao over the RoomDatabase passed to the constructor. Each method borrows a
 * connection from that database for the length of one call. The only state shared between calls is
 * the converter instance and the upsert adapter built in init.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class SessionDao_Impl(
  __db: RoomDatabase,
) : SessionDao {
  /**
   * The database that every query and write runs against. It is assigned in init from the
   * constructor parameter of the same name, which this property shadows inside the class.
   */
  private val __db: RoomDatabase

  /**
   * Shared by both bind methods and every read path. uuidToText and instantToMillis produce column
   * values, and textToUuid and millisToInstant turn them back. On write, a null from a converter
   * becomes SQL NULL. On read, a null is rejected only for id and startedAt.
   */
  private val __storedConverters: StoredConverters = StoredConverters()

  /**
   * Combines the insert and update adapters built below. Room's EntityUpsertAdapter tries the
   * INSERT first. If that fails on a unique-constraint conflict, it runs the UPDATE for the same
   * entity instead.
   */
  private val __upsertAdapterOfStoredSession: EntityUpsertAdapter<StoredSession>
  init {
    // Property initializers and init blocks run top to bottom, so the converter from the field
    // above already exists when the adapters below are created. The adapters read that converter
    // each time bind runs.
    this.__db = __db
    this.__upsertAdapterOfStoredSession = EntityUpsertAdapter<StoredSession>(object : EntityInsertAdapter<StoredSession>() {
      // A plain INSERT with no conflict clause, so a key clash surfaces as an error, and the
      // upsert adapter reacts to that error. The seventeen placeholders are bound by position, so
      // this column list, the bind order below and the UPDATE statement must stay in step.
      protected override fun createQuery(): String = "INSERT INTO `StoredSession` (`id`,`templateId`,`templateTitleSnapshot`,`startedAt`,`endedAt`,`eventsJSON`,`recordingJSON`,`splitsJSON`,`endSummaryJSON`,`performedRunsJSON`,`ownerAccountId`,`ergTypeRaw`,`timeZoneIdentifier`,`clubNote`,`clubCounted`,`effortRatio`,`logbookTarget`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds each property to its 1-based placeholder. A nullable value gets bindNull when it is
      // null; otherwise it gets the typed bind for its Kotlin type: text, long or double.
      protected override fun bind(statement: SQLiteStatement, entity: StoredSession) {
        // id is converted to text here. If the converter returns null, NULL is bound rather than
        // rejected at this point. A row stored that way fails later on every read, where a null id
        // throws.
        val _tmp: String? = __storedConverters.uuidToText(entity.id)
        if (_tmp == null) {
          statement.bindNull(1)
        } else {
          statement.bindText(1, _tmp)
        }
        val _tmpTemplateId: UUID? = entity.templateId
        val _tmp_1: String? = __storedConverters.uuidToText(_tmpTemplateId)
        if (_tmp_1 == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmp_1)
        }
        val _tmpTemplateTitleSnapshot: String? = entity.templateTitleSnapshot
        if (_tmpTemplateTitleSnapshot == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpTemplateTitleSnapshot)
        }
        // startedAt is stored as the Long from instantToMillis. all() and observeAll() sort on
        // this stored number. A null here would make every later read of the row throw, because
        // the read side treats startedAt as required.
        val _tmp_2: Long? = __storedConverters.instantToMillis(entity.startedAt)
        if (_tmp_2 == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmp_2)
        }
        // endedAt is optional, so a null Instant, or a null from the converter, is stored as NULL
        // and read back as null.
        val _tmpEndedAt: Instant? = entity.endedAt
        val _tmp_3: Long? = __storedConverters.instantToMillis(_tmpEndedAt)
        if (_tmp_3 == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmp_3)
        }
        // eventsJSON is bound with no null check, and splitsJSON at position 8 is handled the same
        // way. The read paths likewise call getText on both columns without checking isNull.
        statement.bindText(6, entity.eventsJSON)
        val _tmpRecordingJSON: String? = entity.recordingJSON
        if (_tmpRecordingJSON == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpRecordingJSON)
        }
        statement.bindText(8, entity.splitsJSON)
        val _tmpEndSummaryJSON: String? = entity.endSummaryJSON
        if (_tmpEndSummaryJSON == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpEndSummaryJSON)
        }
        val _tmpPerformedRunsJSON: String? = entity.performedRunsJSON
        if (_tmpPerformedRunsJSON == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpPerformedRunsJSON)
        }
        val _tmpOwnerAccountId: Int? = entity.ownerAccountId
        if (_tmpOwnerAccountId == null) {
          statement.bindNull(11)
        } else {
          // The Int is widened to Long for bindLong. The read side narrows it back with toInt.
          statement.bindLong(11, _tmpOwnerAccountId.toLong())
        }
        val _tmpErgTypeRaw: String? = entity.ergTypeRaw
        if (_tmpErgTypeRaw == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpErgTypeRaw)
        }
        val _tmpTimeZoneIdentifier: String? = entity.timeZoneIdentifier
        if (_tmpTimeZoneIdentifier == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpTimeZoneIdentifier)
        }
        val _tmpClubNote: String? = entity.clubNote
        if (_tmpClubNote == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpClubNote)
        }
        // A three-state Boolean stored as an integer: true becomes 1, false becomes 0 and null
        // becomes SQL NULL. On read, any non-zero value counts as true, so 1 round-trips to true
        // and 0 to false.
        val _tmpClubCounted: Boolean? = entity.clubCounted
        val _tmp_4: Int?
        _tmp_4 = if (_tmpClubCounted != null) {
          if (_tmpClubCounted) 1 else 0
        } else {
          null
        }
        if (_tmp_4 == null) {
          statement.bindNull(15)
        } else {
          statement.bindLong(15, _tmp_4.toLong())
        }
        val _tmpEffortRatio: Double? = entity.effortRatio
        if (_tmpEffortRatio == null) {
          statement.bindNull(16)
        } else {
          // Bound as a double, with no rounding or range check applied here.
          statement.bindDouble(16, _tmpEffortRatio)
        }
        val _tmpLogbookTarget: String? = entity.logbookTarget
        if (_tmpLogbookTarget == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpLogbookTarget)
        }
      }
    }, object : EntityDeleteOrUpdateAdapter<StoredSession>() {
      // Sets all seventeen columns, id included, and matches the row through an eighteenth
      // placeholder for id. Because position 1 and position 18 carry the same id, the key of the
      // matched row is left unchanged.
      protected override fun createQuery(): String = "UPDATE `StoredSession` SET `id` = ?,`templateId` = ?,`templateTitleSnapshot` = ?,`startedAt` = ?,`endedAt` = ?,`eventsJSON` = ?,`recordingJSON` = ?,`splitsJSON` = ?,`endSummaryJSON` = ?,`performedRunsJSON` = ?,`ownerAccountId` = ?,`ergTypeRaw` = ?,`timeZoneIdentifier` = ?,`clubNote` = ?,`clubCounted` = ?,`effortRatio` = ?,`logbookTarget` = ? WHERE `id` = ?"

      // Positions 1 to 17 use the same order and null handling as the insert adapter. A change to
      // one must be repeated in the other.
      protected override fun bind(statement: SQLiteStatement, entity: StoredSession) {
        val _tmp: String? = __storedConverters.uuidToText(entity.id)
        if (_tmp == null) {
          statement.bindNull(1)
        } else {
          statement.bindText(1, _tmp)
        }
        val _tmpTemplateId: UUID? = entity.templateId
        val _tmp_1: String? = __storedConverters.uuidToText(_tmpTemplateId)
        if (_tmp_1 == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmp_1)
        }
        val _tmpTemplateTitleSnapshot: String? = entity.templateTitleSnapshot
        if (_tmpTemplateTitleSnapshot == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpTemplateTitleSnapshot)
        }
        val _tmp_2: Long? = __storedConverters.instantToMillis(entity.startedAt)
        if (_tmp_2 == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmp_2)
        }
        val _tmpEndedAt: Instant? = entity.endedAt
        val _tmp_3: Long? = __storedConverters.instantToMillis(_tmpEndedAt)
        if (_tmp_3 == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmp_3)
        }
        statement.bindText(6, entity.eventsJSON)
        val _tmpRecordingJSON: String? = entity.recordingJSON
        if (_tmpRecordingJSON == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpRecordingJSON)
        }
        statement.bindText(8, entity.splitsJSON)
        val _tmpEndSummaryJSON: String? = entity.endSummaryJSON
        if (_tmpEndSummaryJSON == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpEndSummaryJSON)
        }
        val _tmpPerformedRunsJSON: String? = entity.performedRunsJSON
        if (_tmpPerformedRunsJSON == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpPerformedRunsJSON)
        }
        val _tmpOwnerAccountId: Int? = entity.ownerAccountId
        if (_tmpOwnerAccountId == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpOwnerAccountId.toLong())
        }
        val _tmpErgTypeRaw: String? = entity.ergTypeRaw
        if (_tmpErgTypeRaw == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpErgTypeRaw)
        }
        val _tmpTimeZoneIdentifier: String? = entity.timeZoneIdentifier
        if (_tmpTimeZoneIdentifier == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpTimeZoneIdentifier)
        }
        val _tmpClubNote: String? = entity.clubNote
        if (_tmpClubNote == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpClubNote)
        }
        val _tmpClubCounted: Boolean? = entity.clubCounted
        val _tmp_4: Int?
        _tmp_4 = if (_tmpClubCounted != null) {
          if (_tmpClubCounted) 1 else 0
        } else {
          null
        }
        if (_tmp_4 == null) {
          statement.bindNull(15)
        } else {
          statement.bindLong(15, _tmp_4.toLong())
        }
        val _tmpEffortRatio: Double? = entity.effortRatio
        if (_tmpEffortRatio == null) {
          statement.bindNull(16)
        } else {
          statement.bindDouble(16, _tmpEffortRatio)
        }
        val _tmpLogbookTarget: String? = entity.logbookTarget
        if (_tmpLogbookTarget == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpLogbookTarget)
        }
        // Position 18 is the WHERE argument. It is converted again from the same entity.id, so the
        // row updated is the one whose id equals the entity's own id.
        val _tmp_5: String? = __storedConverters.uuidToText(entity.id)
        if (_tmp_5 == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, _tmp_5)
        }
      }
    })
  }

  /**
   * Writes one row inside a write transaction: the first flag says the use is not read-only, and
   * the second begins a transaction. The insert attempt and any fallback update share that
   * connection, so they commit or roll back together.
   */
  public override suspend fun upsert(row: StoredSession): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfStoredSession.upsert(_connection, row)
  }

  /**
   * Upserts the whole list in one transaction, in list order. If any row throws, the rows already
   * written in this call are rolled back. If the list holds two entries with the same id, the
   * first is inserted and the second updates it, so the later entry wins. An empty list writes
   * nothing.
   */
  public override suspend fun upsertAll(rows: List<StoredSession>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfStoredSession.upsert(_connection, rows)
  }

  /**
   * Returns every session as a fully built list. An empty table gives an empty list.
   */
  public override suspend fun all(): List<StoredSession> {
    // DESC on the stored startedAt number puts the largest value first. SQL does not define the
    // order among rows with equal startedAt values.
    val _sql: String = "SELECT * FROM StoredSession ORDER BY startedAt DESC"
    // Marked read-only and run without a transaction, the reverse of the flags used by the upsert
    // methods.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column indices are looked up by name once, before any row is stepped.
        // getColumnIndexOrThrow throws if a named column is absent from the result, so a table
        // missing any of the seventeen columns fails here before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTemplateId: Int = getColumnIndexOrThrow(_stmt, "templateId")
        val _columnIndexOfTemplateTitleSnapshot: Int = getColumnIndexOrThrow(_stmt, "templateTitleSnapshot")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfEndedAt: Int = getColumnIndexOrThrow(_stmt, "endedAt")
        val _columnIndexOfEventsJSON: Int = getColumnIndexOrThrow(_stmt, "eventsJSON")
        val _columnIndexOfRecordingJSON: Int = getColumnIndexOrThrow(_stmt, "recordingJSON")
        val _columnIndexOfSplitsJSON: Int = getColumnIndexOrThrow(_stmt, "splitsJSON")
        val _columnIndexOfEndSummaryJSON: Int = getColumnIndexOrThrow(_stmt, "endSummaryJSON")
        val _columnIndexOfPerformedRunsJSON: Int = getColumnIndexOrThrow(_stmt, "performedRunsJSON")
        val _columnIndexOfOwnerAccountId: Int = getColumnIndexOrThrow(_stmt, "ownerAccountId")
        val _columnIndexOfErgTypeRaw: Int = getColumnIndexOrThrow(_stmt, "ergTypeRaw")
        val _columnIndexOfTimeZoneIdentifier: Int = getColumnIndexOrThrow(_stmt, "timeZoneIdentifier")
        val _columnIndexOfClubNote: Int = getColumnIndexOrThrow(_stmt, "clubNote")
        val _columnIndexOfClubCounted: Int = getColumnIndexOrThrow(_stmt, "clubCounted")
        val _columnIndexOfEffortRatio: Int = getColumnIndexOrThrow(_stmt, "effortRatio")
        val _columnIndexOfLogbookTarget: Int = getColumnIndexOrThrow(_stmt, "logbookTarget")
        val _result: MutableList<StoredSession> = mutableListOf()
        // Each call to step advances to the next row. It returns false after the last row, which
        // ends the loop.
        while (_stmt.step()) {
          val _item: StoredSession
          val _tmpId: UUID
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfId)
          }
          // The raw text, or null for a NULL column, is passed to the converter. Whether text that
          // doesn't parse is handled depends on textToUuid.
          val _tmp_1: UUID? = __storedConverters.textToUuid(_tmp)
          // id is required, so a NULL column, or text that the converter maps to null, throws and
          // discards the rows collected so far. The finally block still closes the statement.
          if (_tmp_1 == null) {
            throw IllegalStateException("Expected NON-NULL 'java.util.UUID', but it was NULL.")
          } else {
            _tmpId = _tmp_1
          }
          val _tmpTemplateId: UUID?
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfTemplateId)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfTemplateId)
          }
          // templateId is nullable, so a null from the converter is kept as is, unlike id above.
          _tmpTemplateId = __storedConverters.textToUuid(_tmp_2)
          val _tmpTemplateTitleSnapshot: String?
          if (_stmt.isNull(_columnIndexOfTemplateTitleSnapshot)) {
            _tmpTemplateTitleSnapshot = null
          } else {
            _tmpTemplateTitleSnapshot = _stmt.getText(_columnIndexOfTemplateTitleSnapshot)
          }
          val _tmpStartedAt: Instant
          val _tmp_3: Long?
          if (_stmt.isNull(_columnIndexOfStartedAt)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getLong(_columnIndexOfStartedAt)
          }
          val _tmp_4: Instant? = __storedConverters.millisToInstant(_tmp_3)
          // startedAt is also required. A single row with a NULL startedAt makes the whole call
          // fail, just as a null id does.
          if (_tmp_4 == null) {
            throw IllegalStateException("Expected NON-NULL 'java.time.Instant', but it was NULL.")
          } else {
            _tmpStartedAt = _tmp_4
          }
          val _tmpEndedAt: Instant?
          val _tmp_5: Long?
          if (_stmt.isNull(_columnIndexOfEndedAt)) {
            _tmp_5 = null
          } else {
            _tmp_5 = _stmt.getLong(_columnIndexOfEndedAt)
          }
          // endedAt is optional; a NULL column simply yields a null Instant.
          _tmpEndedAt = __storedConverters.millisToInstant(_tmp_5)
          val _tmpEventsJSON: String
          // Read without an isNull check because the property is non-nullable. splitsJSON below is
          // read the same way.
          _tmpEventsJSON = _stmt.getText(_columnIndexOfEventsJSON)
          val _tmpRecordingJSON: String?
          if (_stmt.isNull(_columnIndexOfRecordingJSON)) {
            _tmpRecordingJSON = null
          } else {
            _tmpRecordingJSON = _stmt.getText(_columnIndexOfRecordingJSON)
          }
          val _tmpSplitsJSON: String
          _tmpSplitsJSON = _stmt.getText(_columnIndexOfSplitsJSON)
          val _tmpEndSummaryJSON: String?
          if (_stmt.isNull(_columnIndexOfEndSummaryJSON)) {
            _tmpEndSummaryJSON = null
          } else {
            _tmpEndSummaryJSON = _stmt.getText(_columnIndexOfEndSummaryJSON)
          }
          val _tmpPerformedRunsJSON: String?
          if (_stmt.isNull(_columnIndexOfPerformedRunsJSON)) {
            _tmpPerformedRunsJSON = null
          } else {
            _tmpPerformedRunsJSON = _stmt.getText(_columnIndexOfPerformedRunsJSON)
          }
          val _tmpOwnerAccountId: Int?
          if (_stmt.isNull(_columnIndexOfOwnerAccountId)) {
            _tmpOwnerAccountId = null
          } else {
            // Narrowed from the Long column with toInt, reversing the widening done in bind.
            _tmpOwnerAccountId = _stmt.getLong(_columnIndexOfOwnerAccountId).toInt()
          }
          val _tmpErgTypeRaw: String?
          if (_stmt.isNull(_columnIndexOfErgTypeRaw)) {
            _tmpErgTypeRaw = null
          } else {
            _tmpErgTypeRaw = _stmt.getText(_columnIndexOfErgTypeRaw)
          }
          val _tmpTimeZoneIdentifier: String?
          if (_stmt.isNull(_columnIndexOfTimeZoneIdentifier)) {
            _tmpTimeZoneIdentifier = null
          } else {
            _tmpTimeZoneIdentifier = _stmt.getText(_columnIndexOfTimeZoneIdentifier)
          }
          val _tmpClubNote: String?
          if (_stmt.isNull(_columnIndexOfClubNote)) {
            _tmpClubNote = null
          } else {
            _tmpClubNote = _stmt.getText(_columnIndexOfClubNote)
          }
          val _tmpClubCounted: Boolean?
          val _tmp_6: Int?
          if (_stmt.isNull(_columnIndexOfClubCounted)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getLong(_columnIndexOfClubCounted).toInt()
          }
          // Any non-zero value means true: a stored 1 gives true, 0 gives false and NULL stays
          // null.
          _tmpClubCounted = _tmp_6?.let { it != 0 }
          val _tmpEffortRatio: Double?
          if (_stmt.isNull(_columnIndexOfEffortRatio)) {
            _tmpEffortRatio = null
          } else {
            _tmpEffortRatio = _stmt.getDouble(_columnIndexOfEffortRatio)
          }
          val _tmpLogbookTarget: String?
          if (_stmt.isNull(_columnIndexOfLogbookTarget)) {
            _tmpLogbookTarget = null
          } else {
            _tmpLogbookTarget = _stmt.getText(_columnIndexOfLogbookTarget)
          }
          // The arguments are positional and must follow the order of StoredSession's constructor
          // parameters. The column positions in the result do not matter, because the indices were
          // found by name.
          _item = StoredSession(_tmpId,_tmpTemplateId,_tmpTemplateTitleSnapshot,_tmpStartedAt,_tmpEndedAt,_tmpEventsJSON,_tmpRecordingJSON,_tmpSplitsJSON,_tmpEndSummaryJSON,_tmpPerformedRunsJSON,_tmpOwnerAccountId,_tmpErgTypeRaw,_tmpTimeZoneIdentifier,_tmpClubNote,_tmpClubCounted,_tmpEffortRatio,_tmpLogbookTarget)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement whether the loop finishes normally or
        // a check on a required column throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns a Flow that runs the same query as all() and emits a fresh list whenever Room's
   * invalidation tracker reports a write to StoredSession. The query runs when collection starts
   * and again after each reported change.
   */
  public override fun observeAll(): Flow<List<StoredSession>> {
    val _sql: String = "SELECT * FROM StoredSession ORDER BY startedAt DESC"
    // false means the query runs without a transaction. The table-name array is what links
    // re-queries to writes, so a query that also read other tables would need those tables listed
    // here.
    return createFlow(__db, false, arrayOf("StoredSession")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The row mapping below repeats all() step for step. Changes to column handling must be
        // made in all three row readers: all, observeAll and byId.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTemplateId: Int = getColumnIndexOrThrow(_stmt, "templateId")
        val _columnIndexOfTemplateTitleSnapshot: Int = getColumnIndexOrThrow(_stmt, "templateTitleSnapshot")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfEndedAt: Int = getColumnIndexOrThrow(_stmt, "endedAt")
        val _columnIndexOfEventsJSON: Int = getColumnIndexOrThrow(_stmt, "eventsJSON")
        val _columnIndexOfRecordingJSON: Int = getColumnIndexOrThrow(_stmt, "recordingJSON")
        val _columnIndexOfSplitsJSON: Int = getColumnIndexOrThrow(_stmt, "splitsJSON")
        val _columnIndexOfEndSummaryJSON: Int = getColumnIndexOrThrow(_stmt, "endSummaryJSON")
        val _columnIndexOfPerformedRunsJSON: Int = getColumnIndexOrThrow(_stmt, "performedRunsJSON")
        val _columnIndexOfOwnerAccountId: Int = getColumnIndexOrThrow(_stmt, "ownerAccountId")
        val _columnIndexOfErgTypeRaw: Int = getColumnIndexOrThrow(_stmt, "ergTypeRaw")
        val _columnIndexOfTimeZoneIdentifier: Int = getColumnIndexOrThrow(_stmt, "timeZoneIdentifier")
        val _columnIndexOfClubNote: Int = getColumnIndexOrThrow(_stmt, "clubNote")
        val _columnIndexOfClubCounted: Int = getColumnIndexOrThrow(_stmt, "clubCounted")
        val _columnIndexOfEffortRatio: Int = getColumnIndexOrThrow(_stmt, "effortRatio")
        val _columnIndexOfLogbookTarget: Int = getColumnIndexOrThrow(_stmt, "logbookTarget")
        val _result: MutableList<StoredSession> = mutableListOf()
        while (_stmt.step()) {
          val _item: StoredSession
          val _tmpId: UUID
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfId)
          }
          val _tmp_1: UUID? = __storedConverters.textToUuid(_tmp)
          if (_tmp_1 == null) {
            // A row that fails this check throws inside the flow. The exception reaches the
            // collector instead of a partial list being emitted.
            throw IllegalStateException("Expected NON-NULL 'java.util.UUID', but it was NULL.")
          } else {
            _tmpId = _tmp_1
          }
          val _tmpTemplateId: UUID?
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfTemplateId)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfTemplateId)
          }
          _tmpTemplateId = __storedConverters.textToUuid(_tmp_2)
          val _tmpTemplateTitleSnapshot: String?
          if (_stmt.isNull(_columnIndexOfTemplateTitleSnapshot)) {
            _tmpTemplateTitleSnapshot = null
          } else {
            _tmpTemplateTitleSnapshot = _stmt.getText(_columnIndexOfTemplateTitleSnapshot)
          }
          val _tmpStartedAt: Instant
          val _tmp_3: Long?
          if (_stmt.isNull(_columnIndexOfStartedAt)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getLong(_columnIndexOfStartedAt)
          }
          val _tmp_4: Instant? = __storedConverters.millisToInstant(_tmp_3)
          if (_tmp_4 == null) {
            throw IllegalStateException("Expected NON-NULL 'java.time.Instant', but it was NULL.")
          } else {
            _tmpStartedAt = _tmp_4
          }
          val _tmpEndedAt: Instant?
          val _tmp_5: Long?
          if (_stmt.isNull(_columnIndexOfEndedAt)) {
            _tmp_5 = null
          } else {
            _tmp_5 = _stmt.getLong(_columnIndexOfEndedAt)
          }
          _tmpEndedAt = __storedConverters.millisToInstant(_tmp_5)
          val _tmpEventsJSON: String
          _tmpEventsJSON = _stmt.getText(_columnIndexOfEventsJSON)
          val _tmpRecordingJSON: String?
          if (_stmt.isNull(_columnIndexOfRecordingJSON)) {
            _tmpRecordingJSON = null
          } else {
            _tmpRecordingJSON = _stmt.getText(_columnIndexOfRecordingJSON)
          }
          val _tmpSplitsJSON: String
          _tmpSplitsJSON = _stmt.getText(_columnIndexOfSplitsJSON)
          val _tmpEndSummaryJSON: String?
          if (_stmt.isNull(_columnIndexOfEndSummaryJSON)) {
            _tmpEndSummaryJSON = null
          } else {
            _tmpEndSummaryJSON = _stmt.getText(_columnIndexOfEndSummaryJSON)
          }
          val _tmpPerformedRunsJSON: String?
          if (_stmt.isNull(_columnIndexOfPerformedRunsJSON)) {
            _tmpPerformedRunsJSON = null
          } else {
            _tmpPerformedRunsJSON = _stmt.getText(_columnIndexOfPerformedRunsJSON)
          }
          val _tmpOwnerAccountId: Int?
          if (_stmt.isNull(_columnIndexOfOwnerAccountId)) {
            _tmpOwnerAccountId = null
          } else {
            _tmpOwnerAccountId = _stmt.getLong(_columnIndexOfOwnerAccountId).toInt()
          }
          val _tmpErgTypeRaw: String?
          if (_stmt.isNull(_columnIndexOfErgTypeRaw)) {
            _tmpErgTypeRaw = null
          } else {
            _tmpErgTypeRaw = _stmt.getText(_columnIndexOfErgTypeRaw)
          }
          val _tmpTimeZoneIdentifier: String?
          if (_stmt.isNull(_columnIndexOfTimeZoneIdentifier)) {
            _tmpTimeZoneIdentifier = null
          } else {
            _tmpTimeZoneIdentifier = _stmt.getText(_columnIndexOfTimeZoneIdentifier)
          }
          val _tmpClubNote: String?
          if (_stmt.isNull(_columnIndexOfClubNote)) {
            _tmpClubNote = null
          } else {
            _tmpClubNote = _stmt.getText(_columnIndexOfClubNote)
          }
          val _tmpClubCounted: Boolean?
          val _tmp_6: Int?
          if (_stmt.isNull(_columnIndexOfClubCounted)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getLong(_columnIndexOfClubCounted).toInt()
          }
          // Uses the same non-zero rule as all(), so both read paths agree on how clubCounted
          // values map to Booleans.
          _tmpClubCounted = _tmp_6?.let { it != 0 }
          val _tmpEffortRatio: Double?
          if (_stmt.isNull(_columnIndexOfEffortRatio)) {
            _tmpEffortRatio = null
          } else {
            _tmpEffortRatio = _stmt.getDouble(_columnIndexOfEffortRatio)
          }
          val _tmpLogbookTarget: String?
          if (_stmt.isNull(_columnIndexOfLogbookTarget)) {
            _tmpLogbookTarget = null
          } else {
            _tmpLogbookTarget = _stmt.getText(_columnIndexOfLogbookTarget)
          }
          _item = StoredSession(_tmpId,_tmpTemplateId,_tmpTemplateTitleSnapshot,_tmpStartedAt,_tmpEndedAt,_tmpEventsJSON,_tmpRecordingJSON,_tmpSplitsJSON,_tmpEndSummaryJSON,_tmpPerformedRunsJSON,_tmpOwnerAccountId,_tmpErgTypeRaw,_tmpTimeZoneIdentifier,_tmpClubNote,_tmpClubCounted,_tmpEffortRatio,_tmpLogbookTarget)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one session by id. It returns null when no row matches.
   */
  public override suspend fun byId(id: UUID): StoredSession? {
    // LIMIT 1 stops after the first match, so at most one row comes back even if the table held
    // several rows with this id.
    val _sql: String = "SELECT * FROM StoredSession WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The query has a single placeholder, so the argument is bound at index 1.
      var _argIndex: Int = 1
      try {
        // The argument goes through the same uuidToText used when writing. The lookup therefore
        // compares against the text form that bind stored.
        val _tmp: String? = __storedConverters.uuidToText(id)
        if (_tmp == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmp)
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTemplateId: Int = getColumnIndexOrThrow(_stmt, "templateId")
        val _columnIndexOfTemplateTitleSnapshot: Int = getColumnIndexOrThrow(_stmt, "templateTitleSnapshot")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfEndedAt: Int = getColumnIndexOrThrow(_stmt, "endedAt")
        val _columnIndexOfEventsJSON: Int = getColumnIndexOrThrow(_stmt, "eventsJSON")
        val _columnIndexOfRecordingJSON: Int = getColumnIndexOrThrow(_stmt, "recordingJSON")
        val _columnIndexOfSplitsJSON: Int = getColumnIndexOrThrow(_stmt, "splitsJSON")
        val _columnIndexOfEndSummaryJSON: Int = getColumnIndexOrThrow(_stmt, "endSummaryJSON")
        val _columnIndexOfPerformedRunsJSON: Int = getColumnIndexOrThrow(_stmt, "performedRunsJSON")
        val _columnIndexOfOwnerAccountId: Int = getColumnIndexOrThrow(_stmt, "ownerAccountId")
        val _columnIndexOfErgTypeRaw: Int = getColumnIndexOrThrow(_stmt, "ergTypeRaw")
        val _columnIndexOfTimeZoneIdentifier: Int = getColumnIndexOrThrow(_stmt, "timeZoneIdentifier")
        val _columnIndexOfClubNote: Int = getColumnIndexOrThrow(_stmt, "clubNote")
        val _columnIndexOfClubCounted: Int = getColumnIndexOrThrow(_stmt, "clubCounted")
        val _columnIndexOfEffortRatio: Int = getColumnIndexOrThrow(_stmt, "effortRatio")
        val _columnIndexOfLogbookTarget: Int = getColumnIndexOrThrow(_stmt, "logbookTarget")
        val _result: StoredSession?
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
            throw IllegalStateException("Expected NON-NULL 'java.util.UUID', but it was NULL.")
          } else {
            _tmpId = _tmp_2
          }
          val _tmpTemplateId: UUID?
          val _tmp_3: String?
          if (_stmt.isNull(_columnIndexOfTemplateId)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfTemplateId)
          }
          _tmpTemplateId = __storedConverters.textToUuid(_tmp_3)
          val _tmpTemplateTitleSnapshot: String?
          if (_stmt.isNull(_columnIndexOfTemplateTitleSnapshot)) {
            _tmpTemplateTitleSnapshot = null
          } else {
            _tmpTemplateTitleSnapshot = _stmt.getText(_columnIndexOfTemplateTitleSnapshot)
          }
          val _tmpStartedAt: Instant
          val _tmp_4: Long?
          if (_stmt.isNull(_columnIndexOfStartedAt)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getLong(_columnIndexOfStartedAt)
          }
          val _tmp_5: Instant? = __storedConverters.millisToInstant(_tmp_4)
          if (_tmp_5 == null) {
            throw IllegalStateException("Expected NON-NULL 'java.time.Instant', but it was NULL.")
          } else {
            _tmpStartedAt = _tmp_5
          }
          val _tmpEndedAt: Instant?
          val _tmp_6: Long?
          if (_stmt.isNull(_columnIndexOfEndedAt)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getLong(_columnIndexOfEndedAt)
          }
          _tmpEndedAt = __storedConverters.millisToInstant(_tmp_6)
          val _tmpEventsJSON: String
          _tmpEventsJSON = _stmt.getText(_columnIndexOfEventsJSON)
          val _tmpRecordingJSON: String?
          if (_stmt.isNull(_columnIndexOfRecordingJSON)) {
            _tmpRecordingJSON = null
          } else {
            _tmpRecordingJSON = _stmt.getText(_columnIndexOfRecordingJSON)
          }
          val _tmpSplitsJSON: String
          _tmpSplitsJSON = _stmt.getText(_columnIndexOfSplitsJSON)
          val _tmpEndSummaryJSON: String?
          if (_stmt.isNull(_columnIndexOfEndSummaryJSON)) {
            _tmpEndSummaryJSON = null
          } else {
            _tmpEndSummaryJSON = _stmt.getText(_columnIndexOfEndSummaryJSON)
          }
          val _tmpPerformedRunsJSON: String?
          if (_stmt.isNull(_columnIndexOfPerformedRunsJSON)) {
            _tmpPerformedRunsJSON = null
          } else {
            _tmpPerformedRunsJSON = _stmt.getText(_columnIndexOfPerformedRunsJSON)
          }
          val _tmpOwnerAccountId: Int?
          if (_stmt.isNull(_columnIndexOfOwnerAccountId)) {
            _tmpOwnerAccountId = null
          } else {
            _tmpOwnerAccountId = _stmt.getLong(_columnIndexOfOwnerAccountId).toInt()
          }
          val _tmpErgTypeRaw: String?
          if (_stmt.isNull(_columnIndexOfErgTypeRaw)) {
            _tmpErgTypeRaw = null
          } else {
            _tmpErgTypeRaw = _stmt.getText(_columnIndexOfErgTypeRaw)
          }
          val _tmpTimeZoneIdentifier: String?
          if (_stmt.isNull(_columnIndexOfTimeZoneIdentifier)) {
            _tmpTimeZoneIdentifier = null
          } else {
            _tmpTimeZoneIdentifier = _stmt.getText(_columnIndexOfTimeZoneIdentifier)
          }
          val _tmpClubNote: String?
          if (_stmt.isNull(_columnIndexOfClubNote)) {
            _tmpClubNote = null
          } else {
            _tmpClubNote = _stmt.getText(_columnIndexOfClubNote)
          }
          val _tmpClubCounted: Boolean?
          val _tmp_7: Int?
          if (_stmt.isNull(_columnIndexOfClubCounted)) {
            _tmp_7 = null
          } else {
            _tmp_7 = _stmt.getLong(_columnIndexOfClubCounted).toInt()
          }
          _tmpClubCounted = _tmp_7?.let { it != 0 }
          val _tmpEffortRatio: Double?
          if (_stmt.isNull(_columnIndexOfEffortRatio)) {
            _tmpEffortRatio = null
          } else {
            _tmpEffortRatio = _stmt.getDouble(_columnIndexOfEffortRatio)
          }
          val _tmpLogbookTarget: String?
          if (_stmt.isNull(_columnIndexOfLogbookTarget)) {
            _tmpLogbookTarget = null
          } else {
            _tmpLogbookTarget = _stmt.getText(_columnIndexOfLogbookTarget)
          }
          // Built the same way as in all(). The only difference is that the result is returned
          // directly instead of being added to a list.
          _result = StoredSession(_tmpId,_tmpTemplateId,_tmpTemplateTitleSnapshot,_tmpStartedAt,_tmpEndedAt,_tmpEventsJSON,_tmpRecordingJSON,_tmpSplitsJSON,_tmpEndSummaryJSON,_tmpPerformedRunsJSON,_tmpOwnerAccountId,_tmpErgTypeRaw,_tmpTimeZoneIdentifier,_tmpClubNote,_tmpClubCounted,_tmpEffortRatio,_tmpLogbookTarget)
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
   * Returns every stored id. Because the query has no ORDER BY, the order of the list is not
   * defined.
   */
  public override suspend fun allIds(): List<UUID> {
    val _sql: String = "SELECT id FROM StoredSession"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<UUID> = mutableListOf()
        while (_stmt.step()) {
          val _item: UUID
          val _tmp: String?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(0)
          }
          val _tmp_1: UUID? = __storedConverters.textToUuid(_tmp)
          // A NULL id, or one the converter maps to null, throws and aborts the whole list, as it
          // does in all().
          if (_tmp_1 == null) {
            throw IllegalStateException("Expected NON-NULL 'java.util.UUID', but it was NULL.")
          } else {
            _item = _tmp_1
          }
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the row with the given id inside a write transaction. If no row matches, nothing
   * changes and no error is raised.
   */
  public override suspend fun deleteById(id: UUID): Unit {
    val _sql: String = "DELETE FROM StoredSession WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Converted with the same uuidToText as the write path, so the DELETE matches the text
        // form that bind stored.
        val _tmp: String? = __storedConverters.uuidToText(id)
        if (_tmp == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmp)
        }
        // A single step runs the DELETE to completion; the statement returns no result rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The list is empty, so the database is asked to supply no converter instances. The
     * StoredConverters used here is created directly when the field is initialized.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
