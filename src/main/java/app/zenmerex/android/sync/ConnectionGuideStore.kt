package app.zenmerex.android.sync

import app.zenmerex.android.domain.ConnectionGuide
import app.zenmerex.android.domain.DomainJson
import app.zenmerex.android.persistence.Defaults
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * One local "connection guide" copy that is also kept in sync with the server.
 *
 * The guide is stored per realm and account (see [ConnectionGuideWire]); answers are applied locally
 * at once and pushed to the server, and [getGuide] lets the composable read the current value on demand.
 */
class ConnectionGuideStore(
    private val defaults: Defaults,
    private val realmSuffix: () -> String,
    /** The signed-in account id, read fresh on every persist/hydrate. */
    private val accountId: () -> Int?,
    /** Loads the guide value from the server. */
    private val fetch: suspend () -> ConnectionGuideWire,
    /** Pushes one answer's patch and returns the server's resolved value. */
    private val send: suspend (ConnectionGuidePatch) -> ConnectionGuideWire,
    private val sendTestSession: suspend () -> ConnectionGuideWire = { error("no test session") },
    private val removeTestSession: suspend () -> ConnectionGuideWire = { error("no test session") },
) {
    /** The last resolved value plus any answers not yet confirmed server-side (independent fields). */
    @Serializable
    data class Saved(
        val guide: ConnectionGuideWire = ConnectionGuideWire(),
        val pending: ConnectionGuidePatch? = null,
    )

    private val lock = Mutex()
    // Read on every access, so an account or realm switch reads a different slot; a signed-out
    // user shares slot 0.
    private val key: String get() = "connectionGuide${realmSuffix()}-${accountId() ?: 0}"

    // Unreadable saved JSON counts as nothing saved rather than throwing.
    fun load(): Saved? =
        defaults.string(key)?.let { runCatching { DomainJson.json.decodeFromString<Saved>(it) }.getOrNull() }

    fun save(saved: Saved) {
        defaults.setString(key, DomainJson.json.encodeToString(saved))
    }

    /** The current guide, to hydrate a composable — `null` while nothing is saved. */
    fun getGuide(): ConnectionGuide? = load()?.guide?.toGuide()

    /**
     * Applies one answer to [on] and stores it. Returns the guide to show immediately; on success it
     * becomes the confirmed value, on any failure it stays banked as pending and is replayed by [sync].
     */
    suspend fun answer(patch: ConnectionGuidePatch, on: ConnectionGuide): ConnectionGuide {
        val local = patch.applied(on)
        val saved = load()
        // Folds into any earlier unconfirmed answers, so several offline answers are all replayed
        // by one send.
        val pending = saved?.pending?.merged(patch) ?: patch
        // Bank the answer BEFORE awaiting the network: a kill right after answering must not lose it.
        save(Saved(ConnectionGuideWire.of(local), pending))
        // A failed sync returns null, so the locally applied answer is shown instead.
        return lock.withLock { syncLocked() } ?: local
    }

    /** Stores the server's resolved datum from the test send/remove. */
    suspend fun sendTest(): ConnectionGuide = lock.withLock { remember(sendTestSession(), dropping = "platforms") }

    suspend fun removeTest(): ConnectionGuide = lock.withLock { remember(removeTestSession()) }

    private fun remember(fresh: ConnectionGuideWire, dropping: String? = null): ConnectionGuide {
        val saved = load()
        var pending = saved?.pending
        // The named field is removed from pending, so the server's fresh value for it wins over an
        // older local answer.
        if (dropping != null) pending = pending?.let { ConnectionGuidePatch(it.fields - dropping) }
        // An emptied patch becomes null, so the next sync fetches instead of sending nothing.
        pending = pending?.takeUnless { it.fields.isEmpty() }
        val shown = (pending?.applied(fresh.toGuide()) ?: fresh.toGuide())
        save(Saved(ConnectionGuideWire.of(shown), pending))
        return shown
    }

    /**
     * Reconciles with the server: flushes any saved (pending) patch first — never clobbers a newer
     * local answer — otherwise fetches the server's resolved value. Returns the guide to adopt, or
     * `null` on any failure, leaving the saved state untouched.
     */
    suspend fun sync(): ConnectionGuide? = lock.withLock { syncLocked() }

    private suspend fun syncLocked(): ConnectionGuide? {
        val saved = load()
        val result = try {
            val pending = saved?.pending?.takeUnless { it.fields.isEmpty() }
            if (pending != null) send(pending) else fetch()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            return null
        }
        return try {
            val fresh = result.toGuide()
            // Reloaded after the call because answer saves outside the lock, so a new pending
            // patch may have landed meanwhile.
            val later = load()?.pending
            if (later != null && later != saved?.pending) {
                // An answer landed while the call was in flight: keep it over the just-fetched server value.
                val merged = later.applied(fresh)
                save(Saved(ConnectionGuideWire.of(merged), later))
                merged
            } else {
                // The sent patch, or none, is now reflected in the server value, so pending is
                // cleared.
                save(Saved(ConnectionGuideWire.of(fresh), null))
                fresh
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            null // Malformed response or a persistence failure: treat as "offline", leave state untouched.
        }
    }
}
