/*
 * Turns a string into a QR Code module grid. encode picks the smallest version whose capacity
 * holds the UTF-8 bytes, and codewords builds the mode, count and data bit stream, pads it, splits
 * it into blocks, appends ReedSolomon.remainder error codewords and interleaves everything. draw
 * then places the fixed patterns and marks their cells in a reserved array, which keeps the
 * zig-zag data fill and the masks off those cells. It tries all eight masks, scores each with
 * penalty after writing that mask's format bits, and returns the lowest-scoring grid.
 */
package app.zenmerex.android.domain

/**
 * A dependency-free **QR Code** encoder (Model 2, byte mode, error-correction
 * level M, versions 1–10) that produces a square module [Matrix] ready to draw.
 *
 * Text that does not fit into version 10 makes [encode] return `null`.
 */
object QRCode {
    /**
     * A square module matrix (`true` = dark).
     *
     * @property size The side length in modules, without any quiet zone.
     */
    class Matrix(val size: Int, private val modules: BooleanArray) {
        /**
         * Whether the module at ([x], [y]) is dark.
         */
        operator fun get(x: Int, y: Int): Boolean = modules[y * size + x]
    }

    // Per version 1..10 at level M: (ecc codewords per block, data blocks in
    // group 1, codewords per group-1 block, data blocks in group 2, codewords
    // per group-2 block) — plus the data capacity derived below.
    private data class Blocks(
        val ecPerBlock: Int,
        val g1: Int,
        val d1: Int,
        val g2: Int = 0,
        val d2: Int = 0,
    ) {
        /**
         * Number of data codewords across both groups; for version 8 this is 2*38 + 2*39 = 154.
         */
        val dataCodewords: Int get() = g1 * d1 + g2 * d2
        val totalBlocks: Int get() = g1 + g2
    }

    /**
     * Indexed by version; encode only asks for 1..MAX_VERSION, so getValue never misses.
     */
    private val BLOCKS =
        mapOf(
            1 to Blocks(10, 1, 16),
            2 to Blocks(16, 1, 28),
            3 to Blocks(26, 1, 44),
            4 to Blocks(18, 2, 32),
            5 to Blocks(24, 2, 43),
            6 to Blocks(16, 4, 27),
            7 to Blocks(18, 4, 31),
            8 to Blocks(22, 2, 38, 2, 39),
            9 to Blocks(22, 3, 36, 2, 37),
            10 to Blocks(26, 4, 43, 1, 44),
        )

    // Alignment-pattern centre coordinates per version (none for version 1).
    private val ALIGNMENT =
        mapOf(
            1 to intArrayOf(),
            2 to intArrayOf(6, 18),
            3 to intArrayOf(6, 22),
            4 to intArrayOf(6, 26),
            5 to intArrayOf(6, 30),
            6 to intArrayOf(6, 34),
            7 to intArrayOf(6, 22, 38),
            8 to intArrayOf(6, 24, 42),
            9 to intArrayOf(6, 26, 46),
            10 to intArrayOf(6, 28, 50),
        )

    const val MAX_VERSION = 10

    /**
     * Encodes [text] as a byte-mode, level-M QR Code matrix.
     *
     * @return The matrix, or `null` when [text] exceeds version [MAX_VERSION]'s
     *   capacity.
     */
    fun encode(text: String): Matrix? {
        // Masking with 0xFF turns a signed byte such as -61 into 195, so Bits.put writes the right
        // eight bits.
        val bytes = text.toByteArray(Charsets.UTF_8).map { it.toInt() and 0xFF }
        // Tries versions in ascending order, so the smallest fitting version wins; "hello" (5
        // bytes) needs 4 + 8 + 40 = 52 bits, which fits version 1's 128.
        val version = (1..MAX_VERSION).firstOrNull { fits(bytes.size, it) } ?: return null
        val codewords = codewords(bytes, version)
        return draw(codewords, version)
    }

    /**
     * Extra light bits that draw appends after the codewords when filling the grid; only versions
     * 2 to 6 get any here.
     */
    private fun remainderBits(version: Int): Int = if (version < 2) 0 else if (version < 7) 7 else 0

    /**
     * Side length grows by 4 modules per version, from 21 for version 1 to 57 for version 10.
     */
    fun size(version: Int) = version * 4 + 17

    /**
     * Width of the byte-count field, so version 10 spends 16 bits on the count and 8 fewer on
     * data.
     */
    private fun countBits(version: Int) = if (version <= 9) 8 else 16

    private fun fits(
        byteCount: Int,
        version: Int,
    ): Boolean {
        val b = BLOCKS.getValue(version)
        // Mode nibble plus count field plus payload; the terminator is left out, so a stream that
        // exactly fills the capacity still fits.
        val bitsNeeded = 4 + countBits(version) + byteCount * 8
        return bitsNeeded <= b.dataCodewords * 8
    }

    // Data codewords: mode (byte = 0100) + count + bytes + terminator + padding.
    internal fun codewords(
        bytes: List<Int>,
        version: Int,
    ): IntArray {
        val b = BLOCKS.getValue(version)
        val capacityBits = b.dataCodewords * 8
        val bits = Bits()
        bits.put(0b0100, 4)
        bits.put(bytes.size, countBits(version))
        for (byte in bytes) bits.put(byte, 8)
        // Up to four zero terminator bits, fewer when the stream is within four bits of capacity;
        // fits guarantees this count is never negative.
        bits.put(0, minOf(4, capacityBits - bits.size))
        // Capacity is a whole number of bytes, so padding to a byte boundary never overruns it.
        while (bits.size % 8 != 0) bits.put(0, 1)
        val data = IntArray(b.dataCodewords)
        for (index in 0 until bits.size / 8) {
            var value = 0
            // Packs eight bits most-significant first, so bits 1,0,0,0,0,0,0,0 give 128.
            for (k in 0 until 8) value = (value shl 1) or if (bits.bits[index * 8 + k]) 1 else 0
            data[index] = value
        }
        var pad = 0
        var i = bits.size / 8
        while (i < data.size) {
            // Fills the unused codewords alternating 0xEC and 0x11, starting with 0xEC; five bytes
            // at version 1 leave 7 data codewords and 9 pad codewords.
            data[i] = if (pad % 2 == 0) 0xEC else 0x11
            pad += 1
            i += 1
        }
        val dataBlocks = ArrayList<IntArray>()
        val eccBlocks = ArrayList<IntArray>()
        var offset = 0
        // Blocks are consecutive slices of data, group 1 first; once both groups are taken, offset
        // equals dataCodewords.
        repeat(b.g1) {
            val block = data.copyOfRange(offset, offset + b.d1)
            offset += b.d1
            dataBlocks.add(block)
            eccBlocks.add(ReedSolomon.remainder(block, b.ecPerBlock))
        }
        repeat(b.g2) {
            val block = data.copyOfRange(offset, offset + b.d2)
            offset += b.d2
            dataBlocks.add(block)
            eccBlocks.add(ReedSolomon.remainder(block, b.ecPerBlock))
        }
        val out = ArrayList<Int>()
        // Interleaves column-wise: the index-th codeword of every block in turn. Group-2 blocks
        // are one longer in this table, so for version 8 index 38 comes only from the two
        // 39-codeword blocks.
        for (index in 0 until maxOf(b.d1, b.d2)) {
            for (block in dataBlocks) if (index < block.size) out.add(block[index])
        }
        // All error blocks share ecPerBlock codewords, so no length check is needed; version 1
        // outputs 16 + 10 = 26 codewords.
        for (index in 0 until b.ecPerBlock) {
            for (block in eccBlocks) out.add(block[index])
        }
        return out.toIntArray()
    }

    private class Bits {
        val bits = ArrayList<Boolean>()

        fun put(
            value: Int,
            width: Int,
        ) {
            // Writes the lowest width bits of value most-significant first; put(5, 4) appends
            // false, true, false, true.
            for (shift in width - 1 downTo 0) bits.add(((value shr shift) and 1) == 1)
        }

        val size get() = bits.size
    }

    private fun draw(
        codewords: IntArray,
        version: Int,
    ): Matrix {
        val n = size(version)
        // Row-major like Matrix; modules holds colours, and reserved marks cells the data fill and
        // the masks must skip.
        val modules = BooleanArray(n * n)
        val reserved = BooleanArray(n * n)

        fun set(
            x: Int,
            y: Int,
            dark: Boolean,
        ) {
            modules[y * n + x] = dark
            reserved[y * n + x] = true
        }

        fun reserve(
            x: Int,
            y: Int,
        ) {
            reserved[y * n + x] = true
        }

        // Finder patterns (+ separator) in three corners.
        for ((ox, oy) in listOf(0 to 0, n - 7 to 0, 0 to n - 7)) {
            for (dy in -1..7) {
                for (dx in -1..7) {
                    val x = ox + dx
                    val y = oy + dy
                    // Clips the separator ring where it would fall outside the grid at each
                    // corner.
                    if (x !in 0 until n || y !in 0 until n) continue
                    // Chebyshev distance from the finder centre: 0–1 is the dark 3x3 core, 2 the
                    // light ring, 3 the dark border, and 4 the light separator.
                    val dist = maxOf(Math.abs(dx - 3), Math.abs(dy - 3))
                    set(x, y, dist != 2 && dist <= 3)
                }
            }
        }
        // Timing patterns.
        for (i in 8 until n - 8) {
            set(i, 6, i % 2 == 0)
            set(6, i, i % 2 == 0)
        }
        // Alignment patterns (skip the three finder corners).
        val centers = ALIGNMENT.getValue(version)
        for (cy in centers) {
            for (cx in centers) {
                // Skips centres that overlap a finder; for version 7 (n = 45) that drops (6,6),
                // (38,6) and (6,38) out of nine combinations.
                if ((cx <= 8 && cy <= 8) || (cx >= n - 9 && cy <= 8) || (cx <= 8 && cy >= n - 9)) continue
                for (dy in -2..2) {
                    for (dx in -2..2) {
                        set(cx + dx, cy + dy, maxOf(Math.abs(dx), Math.abs(dy)) != 1)
                    }
                }
            }
        }
        // Reserve format areas.
        for (i in 0..8) {
            // Reserves row 8 and column 8 up to index 8 next to the top-left finder for the first
            // format copy; the timing cell at index 6 is already set.
            reserve(8, i)
            reserve(i, 8)
        }
        for (i in 0 until 8) {
            // Reserves eight cells of row 8 under the top-right finder and eight of column 8
            // beside the bottom-left finder for the second format copy.
            reserve(n - 1 - i, 8)
            reserve(8, n - 1 - i)
        }
        set(8, n - 8, true) // dark module
        // Versions 7 and up get two 6x3 version-information blocks; i / 3 runs 0..5 and i % 3
        // picks one of the three lines starting at n - 11.
        if (version >= 7) {
            val versionInfo = versionInfo(version)
            for (i in 0 until 18) {
                val bit = ((versionInfo shr i) and 1) == 1
                set(i / 3, n - 11 + i % 3, bit)
                set(n - 11 + i % 3, i / 3, bit)
            }
        }

        // Zig-zag fill, scanning up/down in column pairs from the right edge.
        var bitIndex = 0
        // Counts the codeword bits plus any remainder bits; free cells left after this stay light.
        val totalBits = codewords.size * 8 + remainderBits(version)

        fun nextBit(): Boolean {
            // Past the last codeword, remainder bits are light, but the index still advances so
            // the totalBits check in the fill loop stops.
            if (bitIndex >= codewords.size * 8) {
                bitIndex += 1
                return false
            }
            val byte = codewords[bitIndex / 8]
            val bit = ((byte shr (7 - bitIndex % 8)) and 1) == 1
            bitIndex += 1
            return bit
        }

        var upward = true
        var col = n - 1
        while (col > 0) {
            // Column 6 holds the vertical timing pattern, so the pair shifts left one; for n = 21
            // the pairs start at 20, 18, …, 8, then 5, 3, 1.
            if (col == 6) col -= 1
            val rows = if (upward) (n - 1 downTo 0) else (0 until n)
            for (row in rows) {
                for (dx in 0 until 2) {
                    val x = col - dx
                    // Within each row the right cell of the pair is filled before the left one.
                    if (!reserved[row * n + x] && bitIndex < totalBits) modules[row * n + x] = nextBit()
                }
            }
            upward = !upward
            col -= 2
        }

        // Choose the lowest-penalty mask.
        var bestMask = 0
        // Starting at Int.MAX_VALUE makes mask 0 always win first; the strict < then keeps the
        // lower mask on ties.
        var bestPenalty = Int.MAX_VALUE
        var bestModules = modules
        for (mask in 0 until 8) {
            // Each mask works on a fresh copy of the unmasked grid, so flips never accumulate
            // across masks.
            val candidate = modules.copyOf()
            for (y in 0 until n) {
                for (x in 0 until n) {
                    if (!reserved[y * n + x] && maskAt(mask, x, y)) {
                        candidate[y * n + x] = !candidate[y * n + x]
                    }
                }
            }
            // Format bits depend on the mask and are written before scoring, so they count toward
            // the penalty.
            writeFormat(candidate, n, mask)
            val p = penalty(candidate, n)
            if (p < bestPenalty) {
                bestPenalty = p
                bestMask = mask
                bestModules = candidate
            }
        }
        writeFormat(bestModules, n, bestMask)
        return Matrix(n, bestModules)
    }

    /**
     * True means the data cell at (x, y) gets flipped; with mask 4 at (4, 1), 4/3 + 1/2 = 1 is
     * odd, so no flip.
     */
    internal fun maskAt(
        mask: Int,
        x: Int,
        y: Int,
    ): Boolean =
        when (mask) {
            0 -> (x + y) % 2 == 0
            1 -> y % 2 == 0
            2 -> x % 3 == 0
            3 -> (x + y) % 3 == 0
            4 -> (x / 3 + y / 2) % 2 == 0
            5 -> (x * y) % 2 + (x * y) % 3 == 0
            6 -> ((x * y) % 2 + (x * y) % 3) % 2 == 0
            else -> ((x * y) % 3 + (x + y) % 2) % 2 == 0
        }

    // Format info: 5 data bits + 10 BCH error bits, XOR-masked with 0x5412.
    internal fun formatInfo(mask: Int): Int {
        val data = (0b00 shl 3) or mask // level M = 00
        var value = data shl 10
        // Polynomial division: each set bit from 14 down to 10 is cleared by XOR with the shifted
        // generator, leaving a 10-bit remainder.
        for (i in 4 downTo 0) if (((value shr (i + 10)) and 1) == 1) value = value xor (0b10100110111 shl i)
        // For mask 5: data 5 gives remainder 220, 5120 or 220 = 5340, and 5340 xor 21522 = 16590.
        return ((data shl 10) or value) xor 0b101010000010010
    }

    // Version info (versions ≥ 7): 6 data bits + 12 BCH error bits.
    internal fun versionInfo(version: Int): Int {
        var value = version shl 12
        // Same division over bits 17..12, leaving a 12-bit remainder below the 6 version bits.
        for (i in 5 downTo 0) if (((value shr (i + 12)) and 1) == 1) value = value xor (0b1111100100101 shl i)
        return (version shl 12) or value
    }

    private fun writeFormat(
        modules: BooleanArray,
        n: Int,
        mask: Int,
    ) {
        // Writes bits 14..0 in two copies into the reserved cells; bit i is taken counting from
        // the least-significant end.
        val bits = formatInfo(mask)
        fun bit(i: Int) = ((bits shr i) and 1) == 1
        // First copy: around the top-left finder.
        for (i in 0 until 6) modules[n * 8 + i] = bit(14 - i)
        modules[n * 8 + 7] = bit(8)
        modules[n * 8 + 8] = bit(7)
        modules[n * 7 + 8] = bit(6)
        for (i in 0 until 6) modules[i * n + 8] = bit(i)
        // Second copy: below the top-right finder + right of the bottom-left.
        for (i in 0 until 8) modules[n * 8 + (n - 1 - i)] = bit(i)
        for (i in 8 until 15) modules[(n - 7 + i - 8) * n + 8] = bit(i)
        // Restores the always-dark module, which the fill never touches because it is reserved.
        modules[(n - 8) * n + 8] = true
    }

    private fun at(
        modules: BooleanArray,
        n: Int,
        x: Int,
        y: Int,
    ) = modules[y * n + x]

    /**
     * Higher scores mean a worse grid; draw keeps the mask with the smallest score.
     */
    internal fun penalty(
        modules: BooleanArray,
        n: Int,
    ): Int {
        var score = 0
        // Rule 1: runs of ≥ 5 identical modules in a row or column.
        for (line in 0 until n) {
            for (horizontal in listOf(true, false)) {
                var run = 1
                var previous = if (horizontal) at(modules, n, 0, line) else at(modules, n, line, 0)
                for (i in 1 until n) {
                    val cell = if (horizontal) at(modules, n, i, line) else at(modules, n, line, i)
                    if (cell == previous) {
                        run += 1
                    } else {
                        // A run of 5 scores 3, and each module past five adds 1, so a run of 7
                        // scores 5.
                        if (run >= 5) score += 3 + run - 5
                        run = 1
                        previous = cell
                    }
                }
                // Scores the run still open at the end of the line, which the loop only closes on
                // a colour change.
                if (run >= 5) score += 3 + run - 5
            }
        }
        // Rule 2: 2×2 blocks of the same colour.
        for (y in 0 until n - 1) {
            for (x in 0 until n - 1) {
                val c = at(modules, n, x, y)
                if (c == at(modules, n, x + 1, y) && c == at(modules, n, x, y + 1) &&
                    c == at(modules, n, x + 1, y + 1)
                ) {
                    // Overlapping 2x2 windows each count, so a 3x2 single-colour area scores 6.
                    score += 3
                }
            }
        }
        // Rule 3: 1:1:3:1:1 finder-like patterns with 4-module quiet runs.
        val p1 = booleanArrayOf(true, false, true, true, true, false, true, false, false, false, false)
        // The reverse of p1: the four light modules come before the finder-like core.
        val p2 = booleanArrayOf(false, false, false, false, true, false, true, true, true, false, true)
        for (y in 0 until n) {
            for (x in 0 until n) {
                for (horizontal in listOf(true, false)) {
                    val start = if (horizontal) x else y
                    // Skips windows that would run past the edge; an 11-cell window fits only from
                    // starts 0..n-11.
                    if (start + 11 > n) continue
                    var match1 = true
                    var match2 = true
                    for (i in 0 until 11) {
                        val cell = if (horizontal) at(modules, n, x + i, y) else at(modules, n, x, y + i)
                        if (cell != p1[i]) match1 = false
                        if (cell != p2[i]) match2 = false
                    }
                    if (match1) score += 40
                    if (match2) score += 40
                }
            }
        }
        // Rule 4: dark-module balance.
        val dark = modules.count { it }
        val percent = dark * 100 / (n * n)
        // Integer division truncates: 200 dark of 441 is 45%, giving 5 / 5 * 10 = 10.
        score += (Math.abs(percent - 50) / 5) * 10
        return score
    }
}
