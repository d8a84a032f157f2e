package app.zenmerex.android.ble

import app.zenmerex.android.domain.SessionEvent

/**
 * Decodes the Split/Interval Data characteristic into a [SessionEvent.SplitInterval].
 *
 * Layout (18 bytes): four UInt24 fields, two UInt16 fields, two UInt8 fields.
 */
object SplitInterval {

    /** @return the event, or null if [data] is too short to decode. */
    fun decode(data: ByteArray): SessionEvent.SplitInterval? {
        // 18 bytes is 4×3 + 2×2 + 2×1; extra bytes past offset 17 are ignored.
        if (data.size < 18) return null

        // Only the first three fields are scaled: raw 12345 becomes 123.45 or 1234.5; the rest
        // pass through unscaled.
        return SessionEvent.SplitInterval(
            PM5Bytes.uint24LE(data, 0) / 100.0,
            PM5Bytes.uint24LE(data, 3) / 10.0,
            PM5Bytes.uint24LE(data, 6) / 10.0,
            PM5Bytes.uint24LE(data, 9),
            PM5Bytes.uint16LE(data, 12),
            PM5Bytes.uint16LE(data, 14),
            PM5Bytes.uint8(data, 16),
            PM5Bytes.uint8(data, 17)
        )
    }
}
