/*
 * Declares storage access for workout templates: a live stream of all rows, suspending reads,
 * single or batch upserts, and deletion by id.
 */
package app.zenmerex.android.persistence

import java.util.UUID

import kotlinx.coroutines.flow.Flow

interface TemplateDao {
    fun observeAll(): Flow<List<StoredWorkoutTemplate>>

    suspend fun all(): List<StoredWorkoutTemplate>

    suspend fun byId(id: UUID): StoredWorkoutTemplate?

    suspend fun upsert(row: StoredWorkoutTemplate)

    suspend fun upsertAll(rows: List<StoredWorkoutTemplate>)

    suspend fun deleteById(id: UUID)
}
