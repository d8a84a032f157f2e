/*
 * Checks WorkoutEstimate over templates, single blocks and prepared intervals. Time durations
 * count as given. Distances are timed at a pace target, or else at the 5 km best pace. Rests count
 * only under timed rest mode. An open duration, or a distance with no usable pace, makes the
 * estimate null.
 */
package app.zenmerex.android.domain

import java.time.Instant
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Planned time of a workout from its durations, its targets, else the 5 km pace. */
class WorkoutEstimateTest {

    private fun workBlock(repeats: Int, vararg entries: BlockEntry) = Block(UUID.randomUUID(), repeats, entries.toList())
    private fun work(d: Duration, target: Target? = null) = BlockEntry.Work(UUID.randomUUID(), target, d)
    private fun rest(seconds: Int) = BlockEntry.Rest(UUID.randomUUID(), Duration.Time(seconds))
    private fun template(restMode: RestMode, vararg blocks: Block) =
        WorkoutTemplate(UUID.randomUUID(), "t", blocks.toList(), Instant.EPOCH, Instant.EPOCH, restMode = restMode)

    @Test
    fun distanceIsTimedAtTheTargetPaceAndRestsCount() {
        // 2 × (500 m at 120 s/500 m = 120 s, plus a 60 s rest) = 360 s.
        val intervals = workBlock(2, work(Duration.Distance(500), Target.Pace(120.0)), rest(60))
        val t = template(RestMode.Timed, intervals)
        assertEquals(360.0, WorkoutEstimate.seconds(t, pb5kSeconds = null)!!, 1e-9)
        // 360 s is 6 minutes.
        assertEquals(6, WorkoutEstimate.minutes(t, pb5kSeconds = null))
        assertEquals(360.0, WorkoutEstimate.seconds(intervals, RestMode.Timed, null)!!, 1e-9)
    }

    @Test
    fun withoutATargetTheFiveKPaceTimesTheDistance() {
        val t = template(RestMode.Timed, workBlock(1, work(Duration.Distance(1000))))
        // A 1200 s 5 km is 0.24 s/m, so 1000 m takes 240 s.
        assertEquals(240.0, WorkoutEstimate.seconds(t, pb5kSeconds = 1200)!!, 1e-9)
        assertNull(WorkoutEstimate.seconds(t, pb5kSeconds = null))
        // A zero best time gives no pace, just as null does.
        assertNull(WorkoutEstimate.minutes(t, pb5kSeconds = 0))
    }

    @Test
    fun openDurationsAndUndefinedRestsAddNoTime() {
        val block = workBlock(3, work(Duration.Time(120)), rest(90))
        // 3 × 120 s = 360 s; the 90 s rests add nothing under Undefined.
        assertEquals(360.0, WorkoutEstimate.seconds(block, RestMode.Undefined, null)!!, 1e-9)
        val open = PreparedInterval(UUID.randomUUID(), 0, IntervalKind.Work, null, Duration.Open)
        // An open interval gives null even with a best time available.
        assertNull(WorkoutEstimate.seconds(open, 1200))
        assertNull(WorkoutEstimate.seconds(template(RestMode.Timed, workBlock(1, work(Duration.Open))), 1200))
    }
}
