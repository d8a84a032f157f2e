package app.zenmerex.android.domain

import java.time.Clock
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.UUID

/**
 * Records a session by feeding events into a [RecordingReducer], so the live
 * screen can read `sampleCount` and `snapshot()` without re-assembling the
 * whole recording. When heart-rate consent is withdrawn, heart-rate data is
 * stripped from incoming events and dropped from the reducer.
 */
class SessionRecorder(
    /** whether heart-rate data may be kept */
    private val heartRateAllowed: () -> Boolean = { true },
    private val wall: Clock = Clock.systemUTC(),
    private val newId: () -> UUID = { UUID.randomUUID() },
    private val zone: () -> String = { ZoneId.systemDefault().id },
) {
    /** receives every emission the reducer produces */
    var journal: ((RecordingReducer.Emission) -> Unit)? = null

    private var id: UUID? = null
    /** second precision */
    private var startedAt: Instant? = null
    private var endedAt: Instant? = null
    private var finished: Recording? = null
    private var timeZoneIdentifier: String? = null

    private var reducer: RecordingReducer? = null
    var eventCount = 0
        private set

    // Stays true after end, because id is only replaced by the next start.
    val isRecording: Boolean get() = id != null

    /** sample count without materializing the Recording */
    val sampleCount: Int get() = reducer?.rows?.size ?: 0

    /** the recording assembled so far, or null before the first start */
    fun snapshot(): Recording? {
        val r = reducer ?: return null
        return withConsent(
            RecordingReducer.assemble(r.startedAt, r.rows, r.laps, r.scalars),
        )
    }

    private fun withConsent(recording: Recording): Recording =
        if (heartRateAllowed()) recording else recording.strippedOfHeartRate()

    /** null before start; otherwise the finished recording, or the live one while still recording */
    val session: Session?
        get() {
            val id = id ?: return null
            val startedAt = startedAt ?: return null
            // Prefers the finished recording, then the live one, then an empty recording at
            // startedAt.
            val recording = finished ?: snapshot() ?: Recording(startedAt = startedAt)
            return Session(
                id = id,
                startedAt = startedAt,
                endedAt = endedAt,
                timeZoneIdentifier = timeZoneIdentifier,
                recording = recording,
            )
        }

    fun start(at: Instant = wall.instant()) {
        // truncate to whole seconds
        val t = at.truncatedTo(ChronoUnit.SECONDS)
        // Restarting discards the previous session's reducer, result and counts.
        id = newId()
        startedAt = t
        timeZoneIdentifier = zone()
        endedAt = null
        // The reducer gets the truncated instant, so a start at 12:00:05.730 uses 12:00:05 for
        // both.
        reducer = RecordingReducer(t)
        finished = null
        eventCount = 0
    }

    /** ignored unless a session has been started and not yet ended */
    fun record(event: SessionEvent, at: Instant = wall.instant()) {
        if (id == null || endedAt != null) return
        val r = reducer ?: return
        // without consent, heart rate is dropped from the reducer's samples
        // as well as from the incoming event
        val consent = heartRateAllowed()
        // While consent is withdrawn, heart rate already in the reducer is cleared again on every
        // event.
        if (!consent) r.forgetHeartRate()
        // An event that strips to null is dropped and not counted in eventCount.
        val recorded = if (consent) event else event.strippedOfHeartRate() ?: return
        eventCount++
        for (emission in r.ingest(SessionEventRecord(at, recorded))) {
            journal?.invoke(emission)
        }
    }

    /** the later of [now] and the start plus the last lap's split time (with 5 ms added) */
    fun runBoundary(now: Instant = wall.instant()): Instant {
        val r = reducer ?: return now
        val last = r.laps.lastOrNull() ?: return now
        // The 5 ms is added to the lap's splitAt before converting seconds to nanoseconds. For
        // example, splitAt 83.2 gives start + 83.205 s.
        val boundary = r.startedAt.plusNanos(((last.splitAt + 0.005) * 1e9).toLong())
        return maxOf(now, boundary)
    }

    fun end(at: Instant = wall.instant()) {
        if (id == null) return
        reducer?.let { r ->
            // flush pending emissions before the final assembly
            for (emission in r.pendingEmissions()) journal?.invoke(emission)
            // The finished recording applies consent as it stands at end. Later changes do not
            // re-strip it.
            finished = withConsent(r.finish())
        }
        endedAt = at
    }
}
