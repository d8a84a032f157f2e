/*
 * Covers the recording pipeline: SessionRunner turning erg events into a Session, RecordingReducer
 * turning split events into laps, and SessionRecorder dropping heart rate without consent. It also
 * covers the strap heart-rate helper, LapTracker averages and free segments, and the JSON form of
 * stored events. StepClock returns whatever instant the test last assigned, so wall time, and the
 * monotonic time derived from it, move only when the test moves them.
 */
package app.zenmerex.android.domain

import java.time.Clock
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Recording a session from the erg's event stream: runner, recorder, reducer, laps and splits. */
class SessionRecordingTest {

    /**
     * Fixed origin; at(s) gives the instant s seconds after it.
     */
    private val t0: Instant = Instant.parse("2025-01-01T10:00:00Z")

    /**
     * The zone is fixed at UTC, and withZone returns the same clock, so a zone change never splits
     * time.
     */
    private class StepClock(var now: Instant) : Clock() {
        override fun instant(): Instant = now
        override fun getZone(): ZoneId = ZoneOffset.UTC
        override fun withZone(zone: ZoneId?): Clock = this
    }

    private fun at(seconds: Long): Instant = t0.plusSeconds(seconds)

    @Test
    fun runnerRecordsRowingIntoASessionWithLapsSplitsAndTotals() {
        val wall = StepClock(t0)
        // Monotonic nanoseconds are the wall clock's distance from t0, so both clocks advance
        // together.
        val clock = SessionClock(MonotonicNanos { java.time.Duration.between(t0, wall.now).toNanos() }, wall)
        // The calories lambda supplies the session total, which is why the session reports 42
        // while the lap keeps the split's 30.
        val runner = SessionRunner(clock, SessionRecorder(wall = wall, zone = { "UTC" }), wall, calories = { 42 })
        runner.start()
        // An idle erg leaves the session armed and records nothing.
        runner.ingest(SessionEvent.GeneralStatus(rowingState = 0))
        assertEquals(RunPhase.Armed, runner.runPhase)
        // 120 rowing samples at wall seconds 1 to 120, each reporting 1 s less elapsed and 4 m per
        // elapsed second, so they run from 0 m to 476 m.
        for (s in 1L..120L) {
            wall.now = at(s)
            runner.ingest(
                SessionEvent.GeneralStatus(elapsedSeconds = s - 1.0, distanceMeters = (s - 1) * 4.0, workoutState = 1, rowingState = 1),
            )
        }
        assertEquals(RunPhase.Rowing, runner.runPhase)
        wall.now = at(121)
        // The split closes the lap at 120 s and 480 m, which is 4 m/s.
        runner.ingest(SessionEvent.SplitInterval(elapsedSeconds = 120.0, distanceMeters = 480.0, splitTimeSeconds = 120.0, splitDistanceMeters = 480, splitNumber = 1))
        runner.ingest(SessionEvent.AdditionalSplitInterval(totalCalories = 30, splitNumber = 1))

        // end returns null when there is nothing to save, hence the !!.
        val session = runner.end()!!
        assertEquals(RunPhase.Idle, runner.runPhase)
        assertEquals(42, session.totalCalories)
        assertEquals(120.0, session.elapsedSeconds!!, 1e-9)
        assertEquals(120, session.recording.samples.count)
        // Total metres come from the last sample, 119 × 4 = 476, not from the 480 m split.
        assertEquals(476.0, session.recording.totalMeters, 1e-9)
        val lap = session.recording.laps.single()
        assertEquals(120.0, lap.durationS, 1e-9)
        assertEquals(480.0, lap.distanceM, 1e-9)
        assertEquals(30, lap.calories)
        val split = SessionSplits.extract(session.recording).single()
        // 120 s over 480 m is 125 s per 500 m.
        assertEquals(125.0, split.paceSecondsPer500m, 1e-9)
        assertEquals(PowerMath.avgWattsFromSplit(120.0, 480.0), split.watts)
    }

    @Test
    fun splitIntervalBecomesAWorkAndARestLapFoldedIntoOneSplit() {
        // The reducer measures event times from t0, so a split at at(300) lands at 300 s.
        val reducer = RecordingReducer(t0)
        reducer.ingest(
            SessionEventRecord(
                at(300),
                SessionEvent.SplitInterval(
                    splitTimeSeconds = 240.0, splitDistanceMeters = 1000, intervalRestSeconds = 60,
                    intervalHeartRate = 150, intervalHeartRateMax = 170, intervalStrokeRate = 24,
                ),
            ),
        )
        val recording = reducer.finish()
        // One split carrying a rest time becomes two laps, work and then rest.
        val (work, rest) = recording.laps
        assertEquals(listOf(RecordingLap.WORK, RecordingLap.REST), recording.laps.map { it.kind })
        assertEquals(0.0, work.t, 1e-9)
        assertEquals(300.0, work.splitAt, 1e-9)
        // 240 s over 1000 m is 120 s per 500 m.
        assertEquals(120.0, work.pace, 1e-9)
        assertEquals(150, work.hr)
        assertEquals(170, work.hrMax)
        assertEquals(24, work.sr)
        // The rest starts where the 240 s of work ends.
        assertEquals(240.0, rest.t, 1e-9)
        assertEquals(60.0, rest.durationS, 1e-9)

        val split = SessionSplits.extract(recording).single()
        // extract folds the rest lap into the work split as restSeconds.
        assertEquals(60.0, split.restSeconds!!, 1e-9)
        assertEquals(150, split.avgHR)
        assertEquals(PowerMath.avgWattsFromSplit(240.0, 1000.0), split.watts)
    }

    @Test
    fun withoutHeartRateConsentSamplesAreDroppedAndSplitsStripped() {
        val laps = mutableListOf<RecordingLap>()
        // Consent is refused for the whole recording.
        val recorder = SessionRecorder(heartRateAllowed = { false }, wall = StepClock(t0))
        // journal receives reducer emissions; only finished laps are collected here.
        recorder.journal = { if (it is RecordingReducer.Emission.LapDone) laps += it.lap }
        recorder.start(t0)
        recorder.record(SessionEvent.HeartRateSample(140), at(1))
        // The heart-rate sample is dropped before it counts as an event.
        assertEquals(0, recorder.eventCount)
        recorder.record(
            SessionEvent.SplitInterval(splitTimeSeconds = 60.0, splitDistanceMeters = 250, intervalHeartRate = 150, intervalHeartRateMax = 160),
            at(60),
        )
        // The split is still recorded, but with its heart-rate fields cleared: hr becomes 0 and
        // hrMax becomes null.
        assertEquals(1, recorder.eventCount)
        assertEquals(0, laps.single().hr)
        assertNull(laps.single().hrMax)
    }

    @Test
    fun strapHeartRateRecordsWithConsentThenOneZeroMarkerWhenTheStrapDrops() {
        var recorded = false
        // recorded is threaded through the calls. 72 is written; the first null after a reading
        // writes one 0 marker; the second null writes nothing.
        val written = listOf<Int?>(72, null, null).map { bpm ->
            SessionRunner.strapReading(bpm, consent = true, recordedBefore = recorded).also { recorded = it.recorded }.record
        }
        assertEquals(listOf(72, 0, null), written)
        // Without consent even a valid reading is not recorded.
        assertNull(SessionRunner.strapReading(80, consent = false, recordedBefore = false).record)
    }

    @Test
    fun lapTrackerFreezesIntervalLapsAndDropsShortFreeSegments() {
        val tracker = LapTracker()
        tracker.recordSample(power = 200, hr = 140, strokeRate = 24)
        // The middle sample, with zero power and heart rate, is left out of all three averages:
        // (200+220)/2, (140+150)/2 and (24+26)/2.
        tracker.recordSample(power = 0, hr = 0, strokeRate = 120)
        tracker.recordSample(power = 220, hr = 150, strokeRate = 26)
        val interval = PreparedInterval(UUID.randomUUID(), 3, IntervalKind.Work, null, Duration.Distance(500))
        // The negative distance reads back as 0.
        tracker.finishLap(interval, actualSeconds = 101.5, actualMeters = -1.0, templateName = "500s")
        val lap = tracker.completed.single()
        assertEquals(3, lap.intervalIndex)
        assertEquals(Duration.Distance(500), lap.plannedDuration)
        assertEquals(101.5, lap.actualSeconds, 1e-9)
        assertEquals(0.0, lap.actualMeters, 1e-9)
        assertEquals(210, lap.avgPower)
        assertEquals(145, lap.avgHR)
        assertEquals(25, lap.avgStrokeRate)

        tracker.startFreeSegment(elapsed = 200.0, distance = 800.0)
        // This 4.9 s segment is dropped, so no lap is added.
        tracker.finishFreeSegment(elapsed = 204.9, distance = 820.0)
        assertEquals(1, tracker.completed.size)
        tracker.startFreeSegment(elapsed = 210.0, distance = 830.0)
        // This 30 s segment is kept, at 950 - 830 = 120 m.
        tracker.finishFreeSegment(elapsed = 240.0, distance = 950.0)
        assertEquals(120.0, tracker.completed.last().actualMeters, 1e-9)
        // A later lap gets a higher runId than the interval lap before it.
        assertTrue(tracker.completed.last().runId > lap.runId)
    }

    @Test
    fun eventsAreStoredUnderTheirCaseKeyAndReadBack() {
        val record = SessionEventRecord(t0, SessionEvent.StrokeData(elapsedSeconds = 3.5, strokeCount = 2))
        val text = DomainJson.json.encodeToString(SessionEventRecord.serializer(), record)
        // Each event is stored under its case key with the payload wrapped in _0, and it decodes
        // back to an equal record.
        assertTrue(text, text.contains("\"stroke\":{\"_0\":{"))
        assertEquals(record, DomainJson.json.decodeFromString(SessionEventRecord.serializer(), text))
    }
}
