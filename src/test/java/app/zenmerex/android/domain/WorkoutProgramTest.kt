/*
 * Checks WorkoutProgram.build, which turns prepared intervals into a PM5 program kind, and
 * fitCheck, which returns Ok or an Unfit reason naming the first limit broken. The work and rest
 * helpers take indices from a shared counter, so intervals are numbered in creation order. JUnit
 * builds a new instance per test, so numbering restarts at 0 in each test.
 */
package app.zenmerex.android.domain

import app.zenmerex.android.ble.CSAFEOpcodes
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Building a PM5 program from prepared intervals, and its fit check. */
class WorkoutProgramTest {

    private var next = 0
    private fun work(d: Duration, target: Target? = null) =
        PreparedInterval(UUID.randomUUID(), next++, IntervalKind.Work, target, d)
    private fun rest(d: Duration) = PreparedInterval(UUID.randomUUID(), next++, IntervalKind.Rest, null, d)

    /**
     * The cast throws if fitCheck returned Ok, which fails the test.
     */
    private fun unfit(program: WorkoutProgram): String = (program.fitCheck() as FitResult.Unfit).reason

    @Test
    fun repeatsBecomeVariableIntervalSlotsThatFit() {
        // Four work-and-rest pairs, each 500 m at 112.5 s/500 m with 60 s of rest.
        val prepared = (1..4).flatMap { listOf(work(Duration.Distance(500), Target.Pace(112.5)), rest(Duration.Time(60))) }
        val program = WorkoutProgram.build(prepared, pb5kSeconds = null)
        // Each pair folds into one slot, with the rest carried on the work slot.
        val slots = (program.kind as WorkoutProgram.Kind.VariableInterval).intervals
        assertEquals(4, slots.size)
        assertEquals(500L, slots[0].durationRaw)
        assertEquals(60, slots[0].restSeconds)
        // The pace is stored in hundredths of a second: 112.5 × 100 = 11250.
        assertEquals(11250L, slots[0].target!!.secondsPer500mX100)
        assertEquals(FitResult.Ok, program.fitCheck())
        assertEquals(WorkoutProgram.Policy.PostSend.VerifyOrCommit, program.getPolicy().postSend)
    }

    @Test
    fun aLoneWorkIntervalIsAFixedPieceCheckedAgainstItsRange() {
        val piece = WorkoutProgram.build(listOf(work(Duration.Distance(2000))), null)
        // A single work interval becomes a fixed-distance piece rather than a list of slots.
        assertEquals(WorkoutProgram.Kind.FixedDistance(2000L), piece.kind)
        assertEquals(FitResult.Ok, piece.fitCheck())
        // 15 s is under the 20 s minimum for a fixed time piece.
        assertEquals("Time must be ≥ 20 s", unfit(WorkoutProgram.build(listOf(work(Duration.Time(15))), null)))
    }

    @Test
    fun anOpenRestMakesTheProgramUndefinedRest() {
        // One open rest makes the whole program VariableUndefinedRest.
        val program = WorkoutProgram.build(listOf(work(Duration.Time(120)), rest(Duration.Open), work(Duration.Time(120))), null)
        val slots = (program.kind as WorkoutProgram.Kind.VariableUndefinedRest).intervals
        assertEquals(CSAFEOpcodes.IntervalType.TimeRestUndefined, slots[0].intervalType)
        // Time is stored in hundredths of a second: 120 s becomes 12000.
        assertEquals(12000L, slots[0].durationRaw)
        assertEquals(FitResult.Ok, program.fitCheck())
    }

    @Test
    fun fitCheckReportsTheFirstSlotTheErgCannotRun() {
        // Slots are numbered from 1 in messages, so the 19 s first work interval is Interval 1.
        assertEquals(
            "Interval 1 is shorter than 20 s",
            unfit(WorkoutProgram.build(listOf(work(Duration.Time(19)), rest(Duration.Time(10)), work(Duration.Time(60))), null)),
        )
        // The second slot's 600 s rest is over 9:55, that is 595 s.
        assertEquals(
            "Interval 2 rest exceeds 9:55",
            unfit(WorkoutProgram.build(listOf(work(Duration.Time(60)), rest(Duration.Time(60)), work(Duration.Time(60)), rest(Duration.Time(600))), null)),
        )
        // A rest given as a distance cannot be sent to the erg.
        assertEquals(
            "Interval 1's rest can't be set on the erg",
            unfit(WorkoutProgram.build(listOf(work(Duration.Distance(500)), rest(Duration.Distance(100)), work(Duration.Distance(500))), null)),
        )
        // 51 work-and-rest pairs exceed the slot limit.
        val many = (1..51).flatMap { listOf(work(Duration.Distance(100)), rest(Duration.Time(10))) }
        assertTrue(unfit(WorkoutProgram.build(many, null)).startsWith("Too many intervals"))
    }
}
