package app.zenmerex.android.domain

/**
 * Systematic Reed–Solomon over GF(256) (poly 0x11D, primitive element 2) for the sync code's error-correction codes.
 */
object ReedSolomon {

    /**
     * EXP is doubled to 512 entries so LOG[a] + LOG[b], at most 508, indexes it without reducing
     * mod 255.
     */
    private val EXP = IntArray(512)
    private val LOG = IntArray(256)

    init {
        var x = 1
        for (i in 0 until 255) {
            EXP[i] = x
            LOG[x] = i
            x = x shl 1
            // Reducing by 0x11D whenever bit 8 is set keeps x in 1..255. LOG[0] is never set,
            // which is why multiply checks for zero.
            if (x and 0x100 != 0) x = x xor 0x11D
        }
        for (i in 255 until 512) EXP[i] = EXP[i - 255]
    }

    fun multiply(a: Int, b: Int): Int = if (a == 0 || b == 0) 0 else EXP[LOG[a] + LOG[b]]

    /**
     * The generator polynomial coefficients of degree [n] — `∏ (x + α^i)`
     * for i in 0 until [n], built by multiplying the monomial (x + α^i) into the running product.
     */
    fun generator(n: Int): IntArray {
        var g = intArrayOf(1)
        for (i in 0 until n) {
            val next = IntArray(g.size + 1)
            for (j in g.indices) {
                // g[0] is the highest-degree coefficient and stays 1, the leading term that
                // remainder's long division depends on.
                next[j] = next[j] xor g[j]
                next[j + 1] = next[j + 1] xor multiply(g[j], EXP[i])
            }
            g = next
        }
        return g
    }

    /**
     * The [n]-byte ECC (remainder of `data·x^n` divided by the degree-[n] generator) for [data]: long-division, highest-degree first,
     * subtracting `lead·g` for every non-zero leading coefficient.
     */
    fun remainder(data: IntArray, n: Int): IntArray {
        val g = generator(n)
        val work = IntArray(data.size + n)
        data.copyInto(work)
        // Data values must be bytes (0..255), or LOG lookups in multiply go out of range.
        for (i in data.indices) {
            val lead = work[i]
            if (lead == 0) continue
            for (j in g.indices) work[i + j] = work[i + j] xor multiply(g[j], lead)
        }
        // The ECC is the n slots left after the data positions have been cleared.
        return work.copyOfRange(data.size, work.size)
    }
}
