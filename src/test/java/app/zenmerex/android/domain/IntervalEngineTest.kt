/*
 * Feeds IntervalEngine hand-made PM5 snapshots against a plan of 60 s work, 30 s rest and 500 m
 * work. It checks progress, boundary and finish callbacks, countdown cues and PM5-sync mode. Each
 * test sets its callbacks, calls start with an all-default snapshot as the first origin, and then
 * ingests snapshots in rising elapsed time.
 */
package app.zenmerex.android.domain

import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Interval progress, boundaries and countdown cues from PM5 snapshots. */
class IntervalEngineTest {

    private fun interval(index: Int, kind: IntervalKind, duration: Duration) =
        PreparedInterval(UUID.randomUUID(), index, kind, null, duration)

    /**
     * Interval indices match list positions, and these are the indices the callbacks report.
     */
    private val plan = listOf(
        interval(0, IntervalKind.Work, Duration.Time(60)),
        interval(1, IntervalKind.Rest, Duration.Time(30)),
        interval(2, IntervalKind.Work, Duration.Distance(500)),
    )

    @Test
    fun advancesThroughTimeAndDistanceIntervalsCarryingOvershoot() {
        val engine = IntervalEngine()
        val completed = mutableListOf<Int>()
        var finished = false
        engine.onBoundary = { done, _, _ -> completed += done.index }
        engine.onAllIntervalsComplete = { finished = true }
        engine.start(plan, PM5Snapshot())

        // 30 s into a 60 s interval gives progress 0.5.
        engine.ingest(PM5Snapshot(elapsedSeconds = 30.0, distanceMeters = 100.0))
        assertEquals(0.5, engine.progressInCurrent, 1e-9)
        // 61 s passes the 60 s end, so this single snapshot moves the engine into the rest.
        engine.ingest(PM5Snapshot(elapsedSeconds = 61.0, distanceMeters = 250.0))
        assertEquals(1, engine.currentIndex)
        // The work interval's nominal end, not the late snapshot, starts the rest.
        assertEquals(60.0, engine.intervalOrigin.elapsedSeconds, 1e-9)

        // The rest began at the nominal 60 s, so 90 s ends it exactly 30 s later.
        engine.ingest(PM5Snapshot(elapsedSeconds = 90.0, distanceMeters = 260.0))
        assertEquals(2, engine.currentIndex)
        // The distance interval measures from the 260 m of the snapshot that ended the rest, so
        // 759 m is 499 of 500.
        engine.ingest(PM5Snapshot(elapsedSeconds = 150.0, distanceMeters = 759.0))
        assertEquals(2, engine.currentIndex)
        assertEquals(499.0 / 500.0, engine.progressInCurrent, 1e-9)
        // 762 - 260 = 502 m reaches 500, which completes the last interval and fires both the
        // boundary and the finish callback.
        engine.ingest(PM5Snapshot(elapsedSeconds = 151.0, distanceMeters = 762.0))
        assertEquals(listOf(0, 1, 2), completed)
        assertTrue(finished)
        assertEquals(IntervalEngine.State.Finished, engine.state)
        // Once finished, no interval is current.
        assertNull(engine.currentInterval)
    }

    @Test
    fun countsDownOnlyIntoMainWork() {
        val engine = IntervalEngine()
        val ticks = mutableListOf<Int>()
        val upcoming = mutableListOf<Int>()
        engine.onCountdown = { ticks += it }
        engine.onUpcoming = { next, _ -> upcoming += next.index }
        engine.start(plan, PM5Snapshot())
        // The work interval leads into a rest: no cues.
        for (s in 50..59) engine.ingest(PM5Snapshot(elapsedSeconds = s.toDouble()))
        assertEquals(emptyList<Int>(), ticks)
        // 60 s ends the work interval, and the rest starts counting from there.
        engine.ingest(PM5Snapshot(elapsedSeconds = 60.0))
        // The rest leads into main work: one upcoming call, then 3-2-1 in order, once each.
        for (s in 80..89) engine.ingest(PM5Snapshot(elapsedSeconds = s + 0.5))
        assertEquals(listOf(2), upcoming)
        assertEquals(listOf(3, 2, 1), ticks)
    }

    @Test
    fun inPM5SyncModeOnlyThePM5Advances() {
        val engine = IntervalEngine()
        engine.start(plan, PM5Snapshot())
        // Sync mode is switched on after start, so it applies to the plan already running.
        engine.setPM5Sync(true)
        // 75 s is past the 60 s work end, yet ingest leaves the index unchanged in sync mode.
        engine.ingest(PM5Snapshot(elapsedSeconds = 75.0))
        assertEquals(0, engine.currentIndex)
        // Only an explicit PM5 advance moves to the next interval.
        engine.advanceFromPM5(PM5Snapshot(elapsedSeconds = 75.0))
        assertEquals(1, engine.currentIndex)
    }
}
