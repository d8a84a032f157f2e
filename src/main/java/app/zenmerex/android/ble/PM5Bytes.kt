/*
 * Reads unsigned little-endian integers from byte arrays, masking each byte with 0xFF so no sign
 * bit leaks in.
 */
package app.zenmerex.android.ble

/** Unsigned little-endian readers for PM5 byte frames. */
object PM5Bytes {
    fun uint8(d: ByteArray, at: Int): Int = d[at].toInt() and 0xFF
    /**
     * Bytes 0x34, 0x12 give 0x1234.
     */
    fun uint16LE(d: ByteArray, at: Int): Int = uint8(d, at) or (uint8(d, at + 1) shl 8)
    fun uint24LE(d: ByteArray, at: Int): Int =
        uint8(d, at) or (uint8(d, at + 1) shl 8) or (uint8(d, at + 2) shl 16)
}
