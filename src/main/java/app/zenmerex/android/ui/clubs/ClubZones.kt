package app.zenmerex.android.ui.clubs

import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** The time zone identifiers recorded for each club. */
object ClubZones {
    /**
     * Concurrent map, so callers on different threads can share it.
     */
    private val zones = ConcurrentHashMap<UUID, String>()

    /** The zone recorded for a club, or null if none was recorded. */
    fun identifier(clubId: UUID): String? =
        zones[clubId]

    /**
     * Record the zone for the club. An identifier that is not a valid zone is
     * ignored.
     */
    fun record(identifier: String?, clubId: UUID) {
        identifier ?: return
        // ZoneId.of throws on unknown ids; such an id leaves any earlier zone in place.
        if (runCatching { ZoneId.of(identifier) }.isFailure) return
        zones[clubId] = identifier
    }
}
