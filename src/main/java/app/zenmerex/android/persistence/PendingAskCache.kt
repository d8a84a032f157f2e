package app.zenmerex.android.persistence

import app.zenmerex.android.domain.UUIDSerializer
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

/**
 * Persists pending club join asks in [Defaults], under a key scoped to [realm].
 */
class PendingAskCache(private val defaults: Defaults, private val realm: StorageRealm) {
    private val scopedKey: String get() = "$key${realm.storageSuffix}"

    fun load(): List<Stored> {
        val raw = defaults.string(scopedKey) ?: return emptyList()
        return try {
            PendingQueueFile.json.decodeFromString(ListSerializer(Stored.serializer()), raw)
        } catch (e: Throwable) {
            // A stale or corrupt value is discarded rather than crashing.
            emptyList()
        }
    }

    fun save(asks: List<Stored>) {
        // The realm lives in the key, not in the payload.
        val raw = try {
            PendingQueueFile.json.encodeToString(ListSerializer(Stored.serializer()), asks)
        } catch (e: Throwable) {
            null
        }
        // If encoding fails, the previously stored value stays unchanged.
        if (raw != null) defaults.setString(scopedKey, raw)
    }

    fun clear() {
        defaults.remove(scopedKey)
    }

    @Serializable
    data class Stored(
        @Serializable(with = UUIDSerializer::class) val clubId: UUID,
        val name: String,
    )

    companion object {
        /**
         * This is public so that LocalStorage can build the same realm-scoped key when wiping.
         */
        const val key: String = "clubs.pendingAsks"
    }
}
