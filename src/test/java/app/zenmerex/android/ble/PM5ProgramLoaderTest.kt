package app.zenmerex.android.ble

import app.zenmerex.android.domain.WorkoutProgram
import java.time.LocalDateTime
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** A workout sent through PM5ProgramLoader and PM5Programmer to a small fake PM5. */
class PM5ProgramLoaderTest {

    /**
     * Takes the control-channel chunks, answers each complete CSAFE frame with a reply echoing its
     * first command, and broadcasts its workout type and state: a terminate shows one busy status
     * and then WaitToBegin; a program, once its closing screen-state command arrives, shows its
     * workout type unless [refuses].
     */
    private class FakePM5(
        private val programmer: PM5Programmer,
        private val now: () -> Long,
        private val refuses: Boolean = false,
    ) : PM5ControlTransport, PM5Broadcast {
        private val buffer = ArrayList<Byte>()
        var workoutType = CSAFEOpcodes.WorkoutType.JustRowSplits.raw
        var workoutState = CSAFEOpcodes.WorkoutState.WorkoutRow.raw
        private var busyPolls = 0
        val received = ArrayList<List<Int>>()

        override suspend fun writeControl(chunk: ByteArray): Boolean {
            buffer.addAll(chunk.toList())
            if ((buffer.last().toInt() and 0xFF) != 0xF2) return true
            val payload = CSAFEFrame.decode(buffer.toByteArray()) ?: return true
            buffer.clear()
            received.add(payload)
            // payload = [0x76, n, cmd, len, bytes…, cmd, len, …]
            var type: Int? = null
            var p = 2
            while (p + 1 < payload.size) {
                val cmd = payload[p]; val n = payload[p + 1]
                if (cmd == 0x01) type = payload[p + 2]
                if (cmd == 0x13 && payload[p + 3] == CSAFEOpcodes.ScreenValue.TerminateWorkout.raw) {
                    workoutState = CSAFEOpcodes.WorkoutState.Terminate.raw
                    busyPolls = 1
                }
                if (cmd == 0x13 && payload[p + 3] == CSAFEOpcodes.ScreenValue.PrepareToRowWorkout.raw && !refuses) {
                    type?.let { workoutType = it }
                    workoutState = CSAFEOpcodes.WorkoutState.WaitToBegin.raw
                }
                p += n + 2
            }
            // Status byte: previous frame OK (or Reject), state Ready.
            val status = if (refuses) 0x11 else 0x01
            programmer.handleControlNotification(CSAFEFrame.encode(listOf(status, 0x76, 1, payload[2])))
            return true
        }

        override fun latestGeneralStatus(): PM5Broadcast.Snapshot {
            val state = if (busyPolls-- > 0) workoutState else {
                if (workoutState == CSAFEOpcodes.WorkoutState.Terminate.raw) {
                    workoutState = CSAFEOpcodes.WorkoutState.WaitToBegin.raw
                }
                workoutState
            }
            return PM5Broadcast.Snapshot(workoutType, state, rowingState = 0, atMillis = now())
        }
    }

    private fun intervalLoad(): PM5ProgramLoader.Load {
        val program = WorkoutProgram(
            WorkoutProgram.Kind.VariableInterval(
                listOf(
                    WorkoutProgram.ProgrammedInterval(CSAFEOpcodes.IntervalType.Time, CSAFEOpcodes.DurationType.Time, 24_000, 60, null),
                    WorkoutProgram.ProgrammedInterval(CSAFEOpcodes.IntervalType.Distance, CSAFEOpcodes.DurationType.Distance, 500, 60, null),
                ),
            ),
        )
        return (PM5ProgramLoad.prepare(program, LocalDateTime.of(2024, 3, 5, 14, 30)) as PM5ProgramLoad.Ready).load
    }

    private fun TestScope.rig(refuses: Boolean = false): Pair<FakePM5, PM5ProgramLoader> {
        val clock = { testScheduler.currentTime }
        val programmer = PM5Programmer(log = {})
        val pm5 = FakePM5(programmer, clock, refuses)
        programmer.attach(pm5)
        return pm5 to PM5ProgramLoader(programmer, pm5, log = {}, nowMillis = clock)
    }

    @Test
    fun intervalWorkoutEndsArmed() = runTest {
        val (pm5, loader) = rig()
        val load = intervalLoad()
        assertEquals(PM5ProgramLoader.PostSend.VERIFY_OR_COMMIT, load.postSend)

        assertEquals(PM5ProgramLoader.Result.Armed, loader.load(load))
        assertEquals(CSAFEOpcodes.WorkoutType.VariableInterval.raw, pm5.workoutType)
        // One terminate, then the program frame; verified at once, so no commit re-send.
        assertEquals(2, pm5.received.size)
        assertEquals(0x13, pm5.received[0][2])
    }

    @Test
    fun workoutThePM5RefusesIsNeverArmed() = runTest {
        val (pm5, loader) = rig(refuses = true)

        assertEquals(PM5ProgramLoader.Result.Unconfirmed, loader.load(intervalLoad()))
        assertEquals(CSAFEOpcodes.WorkoutType.JustRowSplits.raw, pm5.workoutType)
        // Terminate, program, then the commit re-send after the verify window ran out.
        assertEquals(3, pm5.received.size)
    }

    @Test
    fun anErgAlreadyIdleCountsAsIdleWithoutWaitingForABusyStatus() = runTest {
        val (pm5, loader) = rig()
        pm5.workoutState = CSAFEOpcodes.WorkoutState.WaitToBegin.raw

        assertTrue(loader.waitForBroadcastIdle(windowMillis = 4_500))
        assertTrue(testScheduler.currentTime < 4_500)
    }

    @Test
    fun emptyLoadIsRefusedWithoutWriting() = runTest {
        val (pm5, loader) = rig()
        val result = loader.load(PM5ProgramLoader.Load("empty", emptyList(), 8, PM5ProgramLoader.PostSend.NONE))
        assertTrue(result is PM5ProgramLoader.Result.Refused)
        assertTrue(pm5.received.isEmpty())
    }
}
