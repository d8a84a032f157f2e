package app.zenmerex.android.ble

import app.zenmerex.android.domain.WorkoutProgram
import java.time.LocalDateTime
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The CSAFE frames the app writes to program a Just Row, a fixed piece and an interval workout. */
class CSAFEEncoderTest {

    private fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

    // 2:30 PM on 5 March 2024: SetTimeAndDate [0x22, 7, hour12, minute, PM, month, day, year hi, year lo]
    private val now = LocalDateTime.of(2024, 3, 5, 14, 30)
    private val timeAndDate = listOf(0x22, 0x07, 2, 30, 1, 3, 5, 0x07, 0xE8)

    @Test
    fun justRowFrame() {
        // F1, 0x76 wrapper of [workout type JustRow][configure workout][screen state], XOR checksum 0x78, F2
        val expected = bytes(
            0xF1, 0x76, 0x0A, 0x01, 0x01, 0x01, 0x14, 0x01, 0x01, 0x13, 0x02, 0x01, 0x01, 0x78, 0xF2,
        )
        assertArrayEquals(expected, CSAFEEncoder.justRowFrame())
        assertEquals(1, CSAFEEncoder.encodeMultiFrame(WorkoutProgram.justRow(), now).size)
    }

    @Test
    fun fixedTimePieceFrame() {
        // 10:20 is 62000 hundredths = 00 00 F2 30; the F2 byte goes out escaped as F3 02.
        val expected = bytes(
            0xF1, 0x76, 0x21,
            0x22, 0x07, 0x02, 0x1E, 0x01, 0x03, 0x05, 0x07, 0xE8,
            0x01, 0x01, 0x05,
            0x03, 0x05, 0x00, 0x00, 0x00, 0xF3, 0x02, 0x30,
            0x05, 0x05, 0x00, 0x00, 0x00, 0xF3, 0x02, 0x30,
            0x14, 0x01, 0x01,
            0x13, 0x02, 0x01, 0x01,
            0x80, 0xF2,
        )
        val frames = CSAFEEncoder.encodeMultiFrame(WorkoutProgram(WorkoutProgram.Kind.FixedTime(620)), now)
        assertEquals(1, frames.size)
        assertArrayEquals(expected, frames[0])
        // Unstuffed and checksum-checked, the payload is the 0x76 command again.
        assertEquals(listOf(0x76, 0x21) + timeAndDate, CSAFEFrame.decode(frames[0])!!.take(11))
    }

    @Test
    fun intervalWorkoutFrames() {
        // Five 4:00 intervals with 1:00 rest: more than 99 command bytes, so two frames.
        val interval = WorkoutProgram.ProgrammedInterval(
            CSAFEOpcodes.IntervalType.Time, CSAFEOpcodes.DurationType.Time, 24_000, 60, null,
        )
        val program = WorkoutProgram(WorkoutProgram.Kind.VariableInterval(List(5) { interval }))
        val frames = CSAFEEncoder.encodeMultiFrame(program, now)
        assertEquals(2, frames.size)

        val expected = ArrayList(timeAndDate)
        for (i in 0 until 5) {
            expected += listOf(0x18, 1, i)
            if (i == 0) expected += listOf(0x01, 1, 0x08)
            expected += listOf(0x17, 1, 0x00, 0x03, 5, 0x00, 0x00, 0x00, 0x5D, 0xC0, 0x04, 2, 0x00, 60, 0x14, 1, 1)
        }
        expected += listOf(0x13, 2, 0x01, 0x01)

        val bodies = frames.map { frame ->
            assertEquals(0xF1, frame.first().toInt() and 0xFF)
            assertEquals(0xF2, frame.last().toInt() and 0xFF)
            val payload = CSAFEFrame.decode(frame)!!   // null on a bad checksum
            assertEquals(0x76, payload[0])
            assertEquals(payload.size - 2, payload[1])
            val body = payload.drop(2)
            assertTrue(body.size <= 99)
            // Each frame holds whole [command, length, bytes] records.
            var p = 0
            while (p < body.size) p += body[p + 1] + 2
            assertEquals(body.size, p)
            body
        }
        assertEquals(expected, bodies.flatten())
        assertEquals(CSAFEOpcodes.WorkoutType.VariableInterval, CSAFEEncoder.expectedWorkoutType(program))
    }
}
