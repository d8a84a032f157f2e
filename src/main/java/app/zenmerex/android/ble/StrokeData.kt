package app.zenmerex.android.ble

import app.zenmerex.android.domain.SessionEvent

/**
 * Decodes the Stroke Data characteristic into a [SessionEvent.StrokeData].
 *
 * Layout (20 bytes): two UInt24 fields, two UInt8 fields, six UInt16 fields.
 */
object StrokeData {

    /** @return the event, or null if [data] is too short to decode. */
    fun decode(data: ByteArray): SessionEvent.StrokeData? {
        // 20 bytes is 2×3 + 2×1 + 6×2; shorter packets return null instead of reading past the
        // end.
        if (data.size < 20) return null

        // The single-byte fields at 6 and 7 divide by 100, so they top out at 2.55; the last field
        // stays raw.
        return SessionEvent.StrokeData(
            PM5Bytes.uint24LE(data, 0) / 100.0,
            PM5Bytes.uint24LE(data, 3) / 10.0,
            PM5Bytes.uint8(data, 6) / 100.0,
            PM5Bytes.uint8(data, 7) / 100.0,
            PM5Bytes.uint16LE(data, 8) / 100.0,
            PM5Bytes.uint16LE(data, 10) / 100.0,
            PM5Bytes.uint16LE(data, 12) / 10.0,
            PM5Bytes.uint16LE(data, 14) / 10.0,
            PM5Bytes.uint16LE(data, 16) / 10.0,
            PM5Bytes.uint16LE(data, 18)
        )
    }
}
