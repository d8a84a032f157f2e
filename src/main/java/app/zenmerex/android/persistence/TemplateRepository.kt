/*
 * Stores workout templates as Room rows, with blocks serialized to a JSON string and rest mode and
 * erg type kept as raw values, and maps rows back to domain objects. Reads check each row with
 * LocalOwner.isVisible against the current account from the account lambda, then decode it,
 * dropping rows that fail. The ownership methods rewrite ownerAccountId on stored rows and report
 * how many rows changed, or whether one did.
 */
package app.zenmerex.android.persistence

import app.zenmerex.android.domain.Block
import app.zenmerex.android.domain.DomainJson
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.RestMode
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.domain.canonical
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import java.util.UUID

class TemplateRepository(
    stack: RoomStack,
    private val account: () -> Int?,
) {
    private val dao = stack.database.templates()
    /**
     * One list codec serves both save and decode, so the JSON written is the shape decode expects.
     */
    private val blocksCodec = ListSerializer(Block.serializer())

    suspend fun save(written: WorkoutTemplate) {
        val template = written.canonical
        val blocksJSON = DomainJson.json.encodeToString(blocksCodec, template.blocks)
        // An existing row keeps its createdAt and ownerAccountId, and only content fields and
        // updatedAt are overwritten, so saving again never moves a template to another account.
        val existing = dao.byId(template.id)
        if (existing == null) {
            // A new row takes its owner from account() at save time, which may be null.
            dao.upsert(
                StoredWorkoutTemplate(
                    id = template.id,
                    title = template.title,
                    blocksJSON = blocksJSON,
                    createdAt = template.createdAt,
                    updatedAt = template.updatedAt,
                    ownerAccountId = account(),
                    restModeRaw = template.restMode.raw,
                    ergTypeRaw = template.ergType.raw,
                    isPlanless = template.isPlanless,
                    resolvesErgAtStart = template.resolvesErgAtStart,
                    descriptionText = template.description,
                ),
            )
        } else {
            dao.upsert(
                existing.copy(
                    title = template.title,
                    blocksJSON = blocksJSON,
                    updatedAt = template.updatedAt,
                    restModeRaw = template.restMode.raw,
                    ergTypeRaw = template.ergType.raw,
                    isPlanless = template.isPlanless,
                    resolvesErgAtStart = template.resolvesErgAtStart,
                    descriptionText = template.description,
                ),
            )
        }
    }

    suspend fun fetch(id: UUID): WorkoutTemplate? {
        val stored = dao.byId(id) ?: return null
        // A row that exists but is not visible gives the same null as a missing one.
        if (!LocalOwner.isVisible(stored.ownerAccountId, account())) return null
        return decode(stored)
    }

    suspend fun fetchAll(): List<WorkoutTemplate> {
        val me = account()
        return dao.all()
            .filter { LocalOwner.isVisible(it.ownerAccountId, me) }
            .mapNotNull(::decode)
    }

    fun observeAll(): Flow<List<WorkoutTemplate>> =
        dao.observeAll().map { rows ->
            val me = account()
            rows.filter { LocalOwner.isVisible(it.ownerAccountId, me) }
                .mapNotNull(::decode)
        }

    suspend fun delete(id: UUID) {
        // Deletes by id with no visibility check.
        dao.deleteById(id)
    }

    // Stamps every template without an owner onto the given account.
    suspend fun claimUnowned(forAccount: Int): Int {
        val orphans = dao.all()
            .filter { it.ownerAccountId == null }
            .map { it.copy(ownerAccountId = forAccount) }
        // With no orphans there is no write, and the result is 0.
        if (orphans.isNotEmpty()) dao.upsertAll(orphans)
        return orphans.size
    }

    suspend fun remapOwner(from: Int, to: Int): Int {
        // Equal accounts would rewrite rows to the same value, so it returns 0 without touching
        // the table.
        if (from ==to) return 0
        val moved = dao.all()
            .filter { it.ownerAccountId ==from }
            .map { it.copy(ownerAccountId = to) }
        if (moved.isNotEmpty()) dao.upsertAll(moved)
        return moved.size
    }

    // Keeps the template but marks it foreign (-1) so no account sees it.
    suspend fun markForeign(id: UUID) {
        val stored = dao.byId(id) ?: return
        // Skipping a row that is already foreign avoids a needless write.
        if (stored.ownerAccountId == -1) return
        dao.upsert(stored.copy(ownerAccountId = -1))
    }

    suspend fun claim(id: UUID, forAccount: Int): Boolean {
        val stored = dao.byId(id) ?: return false
        // Returns false for a missing row or one already owned by forAccount, and true only after
        // the owner is rewritten.
        if (stored.ownerAccountId == forAccount) return false
        dao.upsert(stored.copy(ownerAccountId = forAccount))
        return true
    }

    internal fun decode(stored: StoredWorkoutTemplate): WorkoutTemplate? {
        // Malformed blocks JSON makes the whole template null, so fetchAll and observeAll leave it
        // out without an error.
        val blocks = runCatching {
            DomainJson.json.decodeFromString(blocksCodec, stored.blocksJSON)
        }.getOrNull() ?: return null
        return WorkoutTemplate(
            id = stored.id,
            title = stored.title,
            blocks = blocks,
            createdAt = stored.createdAt,
            updatedAt = stored.updatedAt,
            restMode = RestMode.fromRaw(stored.restModeRaw) ?: RestMode.Timed,
            ergType = ErgType.fromRaw(stored.ergTypeRaw) ?: ErgType.Rower,
            isPlanless = stored.isPlanless,
            resolvesErgAtStart = stored.resolvesErgAtStart,
            description = stored.descriptionText,
        )
    }
}
