package app.zenmerex.android.persistence

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import java.util.UUID
import kotlinx.coroutines.flow.Flow

/**
 * Data access for the cached session feed.
 *
 * Everything here is a suspend function or a reactive `Flow`.
 */
@Dao
interface SessionDao {

    /** Emits again on every write. */
    @Query("SELECT * FROM session")
    fun observeAll(): Flow<List<StoredSession>>

    /** No ordering: callers sort. */
    @Query("SELECT * FROM session")
    suspend fun all(): List<StoredSession>

    /**
     * Null when no row has this id.
     */
    @Query("SELECT * FROM session WHERE id = :id")
    suspend fun byId(id: UUID): StoredSession?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(row: StoredSession)

    /**
     * REPLACE swaps in the whole row for an existing id, so columns missing from the new row are
     * not kept.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(rows: List<StoredSession>)

    @Query("SELECT id FROM session")
    suspend fun allIds(): List<UUID>

    /**
     * Deleting an id that is not present changes nothing.
     */
    @Query("DELETE FROM session WHERE id = :id")
    suspend fun deleteById(id: UUID)
}
