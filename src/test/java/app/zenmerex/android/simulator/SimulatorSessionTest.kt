/*
 * Runs the simulator's interval plan through PM5DataStream into a real SessionRunner, with time
 * advanced by hand. A stepped wall clock and a monotonic source derived from it move together, 0.5
 * s per tick. Every stream event is ingested with the current clock time. The session is then
 * ended and its recording checked for laps, samples and distance.
 */
package app.zenmerex.android.simulator

import app.zenmerex.android.ble.PM5DataStream
import app.zenmerex.android.domain.Duration
import app.zenmerex.android.domain.IntervalKind
import app.zenmerex.android.domain.MonotonicNanos
import app.zenmerex.android.domain.PreparedInterval
import app.zenmerex.android.domain.SessionClock
import app.zenmerex.android.domain.SessionEvent
import app.zenmerex.android.domain.SessionRecorder
import app.zenmerex.android.domain.SessionRunner
import java.time.Clock
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The demo erg's event stream, through PM5DataStream, recorded by the domain's SessionRunner. */
class SimulatorSessionTest {

    /**
     * Manual clock: instant() returns whatever `now` was last set to, and the zone is fixed to
     * UTC.
     */
    private class StepClock(var now: Instant) : Clock() {
        override fun getZone(): ZoneId = ZoneOffset.UTC
        override fun withZone(zone: ZoneId?): Clock = this
        override fun instant(): Instant = now
    }

    private val start = Instant.parse("2024-03-05T14:30:00Z")
    private val clock = StepClock(start)
    /**
     * Nanoseconds since `start` on the stepped clock, so monotonic and wall time never drift apart
     * and begin at 0.
     */
    private val mono = MonotonicNanos { java.time.Duration.between(start, clock.now).toNanos() }
    private val runner = SessionRunner(SessionClock(mono, clock), SessionRecorder(wall = clock), clock)
    private val stream = PM5DataStream()
    /**
     * With no connection and no scope, the simulator only advances when tickForTesting is called.
     */
    private val simulator = Simulator(stream, connection = null, scope = null)

    @Test
    fun intervalPlanRecordsIntoASession() {
        // Every event the stream decodes is recorded at the current stepped time.
        stream.onEvent = { runner.ingest(it, clock.now) }
        fun interval(i: Int, kind: IntervalKind, seconds: Int) =
            PreparedInterval(UUID.randomUUID(), i, kind, null, Duration.Time(seconds))
        // The runner starts before the plan so that the plan's first events are recorded.
        runner.start(start)
        simulator.startPlan(
            listOf(interval(0, IntervalKind.Work, 30), interval(1, IntervalKind.Rest, 20), interval(2, IntervalKind.Work, 30)),
        )
        // 30 s + 20 s + 30 s of 0.5 s steps, then a few seconds of free rowing.
        repeat(170) {
            // 170 steps of 0.5 s is 85 s: the 80 s plan plus 5 s of free rowing.
            clock.now = clock.now.plusMillis(500)
            simulator.tickForTesting()
        }
        val session = runner.end(clock.now)
        assertNotNull(session)
        val recording = session!!.recording

        assertEquals(listOf("work", "rest", "work"), recording.laps.map { it.kind })
        // Each lap lasts exactly its planned seconds.
        assertEquals(listOf(30.0, 20.0, 30.0), recording.laps.map { it.durationS })
        assertTrue(recording.laps.filter { it.isWork }.all { it.distanceM > 100.0 })
        assertEquals(128, recording.machineType)
        // One row per second of the session.
        assertTrue(recording.samples.t.size >= 80)
        // The cumulative distance after 85 s must pass 200 m.
        assertTrue(recording.samples.distance.last() > 200.0)
    }

    @Test
    fun aDistancePieceRowedToItsEndSavesItsTimeAndDistance() {
        var ended = false
        // A SplitInterval event marks the end of the 500 m piece and stops the tick loop below.
        stream.onEvent = { runner.ingest(it, clock.now); if (it is SessionEvent.SplitInterval) ended = true }
        runner.start(start)
        simulator.startPlan(listOf(PreparedInterval(UUID.randomUUID(), 0, IntervalKind.Work, null, Duration.Distance(500))))
        while (!ended) {
            clock.now = clock.now.plusMillis(500)
            simulator.tickForTesting()
        }
        val session = runner.end(clock.now)!!
        val piece = session.recording.laps.single()
        // The piece is saved at exactly 500 m, with no overshoot from the last tick.
        assertEquals(500.0, piece.distanceM, 0.0)
        assertEquals(500.0, session.totalMeters, 0.0)
        // The session's elapsed time agrees with the lap's duration to within 0.01 s.
        assertEquals(piece.durationS, session.elapsedSeconds!!, 0.01)
    }
}
