/*
 * Encodes a short recorded session to a FIT file and checks the header, both CRCs and the order of
 * the data messages. The messages helper walks the bytes after the header. For each definition
 * message it remembers the global message number and the data size under the local type. Each
 * later data message is then sliced out by that size and tagged with its global number, so the
 * test can count and order the messages by kind.
 */
package app.zenmerex.android.domain

import java.time.Instant
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Test

/** The FIT activity file written for a finished session. */
class FitEncoderTest {

    /**
     * Kotlin bytes are signed, so the mask turns byte 0xFF into 255 rather than -1.
     */
    private fun u8(b: ByteArray, i: Int) = b[i].toInt() and 0xFF

    /** (global message number, data bytes) of every data message in [file]. */
    private fun messages(file: ByteArray): List<Pair<Int, ByteArray>> {
        // Keyed by local message type, the low 4 bits of the header; the value holds the global
        // message number and the summed field sizes.
        val defs = HashMap<Int, Pair<Int, Int>>()
        val out = mutableListOf<Pair<Int, ByteArray>>()
        // The header length is stored in byte 0, 14 in this file, so parsing starts right after
        // it.
        var i = u8(file, 0)
        // Stops before the two-byte CRC that ends the file.
        while (i < file.size - 2) {
            val header = u8(file, i++)
            // Header bit 0x40 marks a definition message rather than a data message.
            if (header and 0x40 != 0) {
                // After the header byte come two skipped bytes, the global number low byte first
                // at i+2 and i+3, the field count at i+4, then 3 bytes per field with the size in
                // the middle. For example, fields of 4 and 1 bytes give a data size of 5 and move
                // i on by 11.
                val fields = u8(file, i + 4)
                defs[header and 0xF] = (u8(file, i + 2) or (u8(file, i + 3) shl 8)) to
                    (0 until fields).sumOf { u8(file, i + 5 + 3 * it + 1) }
                i += 5 + 3 * fields
            } else {
                // getValue throws if a data message uses a local type that no earlier definition
                // declared.
                val (global, size) = defs.getValue(header and 0xF)
                out += global to file.copyOfRange(i, i + size)
                i += size
            }
        }
        return out
    }

    @Test
    fun crcIsTheFitCrc16() {
        // ASCII 123456789 is the usual CRC check input, and 0xBB3D is what the FIT CRC-16 yields
        // for it.
        assertEquals(0xBB3D, FitEncoder.crc16("123456789".toByteArray()))
    }

    @Test
    fun sessionBecomesAValidFileWithRecordsAndWorkAndRestLaps() {
        val start = Instant.parse("2025-01-01T10:00:00Z")
        val n = 4
        // Four samples with distances 0, 5, 5 and 10, plus a work lap followed by a rest lap.
        val recording = Recording(
            startedAt = start,
            samples = RecordingSamples(
                t = listOf(0, 1, 2, 3), ergElapsed = List(n) { it.toDouble() }, distance = listOf(0.0, 5.0, 5.0, 10.0),
                speed = List(n) { 5.0 }, pace = List(n) { 100.0 }, watts = List(n) { 350 }, strokeRate = List(n) { 24 },
                hr = List(n) { 150 }, workoutState = List(n) { 1 }, cycle = List(n) { 0 },
            ),
            laps = listOf(
                RecordingLap(index = 1, kind = RecordingLap.WORK, t = 0.0, splitAt = 300.0, durationS = 240.0, distanceM = 1000.0),
                RecordingLap(index = 1, kind = RecordingLap.REST, t = 240.0, splitAt = 300.0, durationS = 60.0, distanceM = 0.0),
            ),
        )
        val file = FitEncoder.encode(Session(UUID.randomUUID(), start, recording = recording))

        assertEquals(14, u8(file, 0))
        assertEquals(".FIT", String(file, 8, 4))
        // Bytes 4 to 7 hold the data size, low byte first.
        val dataSize = u8(file, 4) or (u8(file, 5) shl 8) or (u8(file, 6) shl 16) or (u8(file, 7) shl 24)
        // The data size excludes the 14-byte header and the 2-byte trailing CRC, which makes 16.
        assertEquals(file.size - 16, dataSize)
        // A CRC run over data followed by its own CRC comes out zero.
        assertEquals(0, FitEncoder.crc16(file.copyOfRange(0, 14)))
        // The file's last two bytes are the CRC of everything before them, so the whole file also
        // leaves zero.
        assertEquals(0, FitEncoder.crc16(file))

        val msgs = messages(file)
        // Under the FIT profile, global 0 is file_id, 18 session, 19 lap, 20 record and 34
        // activity.
        assertEquals(listOf(0, 18), msgs.take(2).map { it.first })
        // The sample whose distance did not advance is dropped.
        assertEquals(3, msgs.count { it.first == 20 })
        val laps = msgs.filter { it.first == 19 }.map { it.second }
        // The last byte of each lap message reads 0 for the work lap and 1 for the rest lap, in
        // recording order.
        assertEquals(listOf(0, 1), laps.map { it.last().toInt() })
        assertEquals(34, msgs.last().first)
    }
}
