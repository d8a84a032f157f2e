/*
 * Wraps a queued session payload with the instant it was queued and an optional owner.
 */
package app.zenmerex.android.persistence

import app.zenmerex.android.domain.SessionTimestampSerializer
import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * When owner is missing from serialized input, it is read as null.
 */
@Serializable
data class PendingSession<S> (
    val payload: S,
    @Serializable(with = SessionTimestampSerializer::class)
    val queuedAt: Instant,
    val owner: Int? = null
)
