package app.zenmerex.android.persistence

import app.zenmerex.android.domain.SessionTimestampSerializer
import app.zenmerex.android.domain.UUIDSerializer

/**
 * A queued template delete kept in serialized form; UUID and Instant need custom serializers to be
 * encoded.
 */
@kotlinx.serialization.Serializable
data class PendingDelete(
    @kotlinx.serialization.Serializable(with = UUIDSerializer::class) val templateId: java.util.UUID,
    @kotlinx.serialization.Serializable(with = SessionTimestampSerializer::class) val queuedAt: java.time.Instant,
    /**
     * The account that queued this delete, or `null` when it belongs to no account.
     * Data written without this field decodes as `null`.
     */
    val owner: Int? = null,
)
