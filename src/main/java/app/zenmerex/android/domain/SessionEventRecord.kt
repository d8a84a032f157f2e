package app.zenmerex.android.domain

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * One persisted event: the [SessionEvent] stamped with its wall-clock time, so a
 * replay can time the gaps between events as well as order them.
 */
@Serializable
data class SessionEventRecord(
    @Serializable(with = EventTimestampSerializer::class)
    val timestamp: Instant,
    @Serializable(with = SessionEventSerializer::class)
    val event: SessionEvent,
)
