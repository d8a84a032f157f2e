package app.zenmerex.android.ble

/**
 * Frame codec for PM5's CSAFE field-stuffing convention. Pure-function
 * object — `kotlin.*` only, JVM-unit-test friendly.
 *
 *   * [encode] — payload bytes → framed `f1 ... f2` wire frame
 *     (start flag, end flag, stuffed payload + checksum).
 *   * [decode] — framed wire frame → payload bytes; returns `null`
 *     on any structural problem (missing flag, checksum mismatch,
 *     dangling escape) so callers can log + drop instead of crashing.
 *
 * Stuffing applies to the **payload** bytes (and the trailing
 * checksum), not to the outer start/end flags.
 */
object CSAFEFrame {

    /**
     * Wrap [commands] as `f1 (stuffed_payload + checksum) f2`.
     * Bytes outside the stuffed region pass through verbatim.
     */
    fun encode(commands: List<Int>): ByteArray {
        var cksum = 0
        // The checksum is an XOR over the unstuffed payload bytes, taken before stuffing. For
        // example, `[0x76, 0x01, 0x80]` gives 0xF7.
        for (v in commands) cksum = cksum xor (v and 0xFF)
        cksum = cksum and 0xFF

        val stuffed = ArrayList<Int>(commands.size + 2)
        for (v in commands) stuff(v and 0xFF, stuffed)
        // The checksum is stuffed like payload, since it can itself equal a flag byte. For
        // example, 0xF1 goes out as `F3 01`.
        stuff(cksum, stuffed)

        return (listOf(0xF1) +
            stuffed +
            listOf(0xF2)).toWireBytes()
    }

    /**
     * Reverse of [encode]. Returns the un-stuffed payload bytes (sans
     * checksum) on a valid frame, or `null` on any structural
     * problem (missing flag, dangling escape, checksum mismatch,
     * too-short input).
     */
    fun decode(frame: List<Int>): List<Int>? {
        // Three bytes is the minimum: a start flag, a checksum and an end flag.
        if (frame.size < 3) return null
        if (frame.first() != 0xF1) return null
        if (frame.last() != 0xF2) return null
        val inner = frame.subList(1, frame.size - 1)

        val payload = ArrayList<Int>(inner.size)
        var pendingEscape = false
        for (v in inner) {
            when {
                pendingEscape -> {
                    // An escaped byte is XORed back with 0xF0, so `F3 02` decodes to 0xF2.
                    payload.add((v xor 0xF0) and 0xFF)
                    pendingEscape = false
                }
                v == 0xF3 -> pendingEscape = true
                else -> payload.add(v)
            }
        }
        if (pendingEscape) return null // dangling escape at end of stream

        // Last byte is the checksum; everything before is the framed payload.
        if (payload.isEmpty()) return null
        // A frame carrying only a checksum of 0 decodes to an empty payload, not null.
        val data = payload.subList(0, payload.size - 1).toList()
        val gotCksum = payload.last()
        var computed = 0
        for (v in data) computed = computed xor v
        computed = computed and 0xFF
        if (gotCksum != computed) return null
        return data
    }

    /** Convenience overload — wire-bytes in, payload out. */
    fun decode(frame: ByteArray): List<Int>? = decode(frame.toWireInts())

    /**
     * Apply PM5 byte-stuffing to a single byte: any of the four flag
     * bytes (240-243) gets escaped to `243, (byte xor 240) & 0xff`;
     * everything else passes through.
     */
    private fun stuff(byteVal: Int, out: MutableList<Int>) {
        when (byteVal) {
            0xF0,
            0xF1,
            0xF2,
            0xF3 -> {
                out.add(0xF3)
                // An escape maps 0xF0..0xF3 to 0x00..0x03, so no flag byte remains inside the
                // stuffed region.
                out.add((byteVal xor 0xF0) and 0xFF)
            }
            else -> out.add(byteVal)
        }
    }
}
