package app.zenmerex.android.persistence

import app.zenmerex.android.domain.SessionTimestampSerializer
import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * A queued template payload, with the time it was queued and an optional owner.
 */
@Serializable
data class PendingTemplate<T> (
    val payload: T,
    @Serializable(with = SessionTimestampSerializer::class)
    val queuedAt: Instant,
    val owner: Int? = null
)
