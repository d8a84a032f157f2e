package app.zenmerex.android.domain

/**
 * Colour maths for picking a legible content colour:
 * relative luminance + WCAG contrast ratio, and a "which of ink/paper is more
 * readable on this brand colour" chooser - never assume white.
 *
 * Pure Kotlin, no Android framework dependency.
 */
object BrandColour {
    /** Dark ink. */
    val ink: Rgb = Rgb(0x15, 0x17, 0x1A)

    /** White paper. */
    val paper: Rgb = Rgb(0xFF, 0xFF, 0xFF)

    data class Rgb(val r: Int, val g: Int, val b: Int)

    /** Parses 'RRGGBB' or 'RGB', optionally prefixed with '#'; null on anything else. */
    fun rgb(value: String?): Rgb? {
        if (value == null) return null
        var s = value.trim()
        if (s.startsWith("#")) s = s.substring(1)
        if (s.length == 3) {
            // Each digit is doubled, so "f80" becomes "ff8800".
            s = s.map { "${it}${it}" }.joinToString("")
        }
        if (s.length != 6) return null
        val v = s.toIntOrNull(16) ?: return null
        // Splits the 24-bit value into channels: 0x336699 gives r=0x33, g=0x66, b=0x99.
        return Rgb((v shr 16) and 0xFF, (v shr 8) and 0xFF, v and 0xFF)
    }

    private fun channel(c: Double): Double {
        // sRGB linearisation: small values scale linearly and the rest follow the 2.4 power curve.
        return if (c <= 0.04045) c / 12.92 else Math.pow((c + 0.055) / 1.055, 2.4)
    }

    /** Relative luminance (WCAG), 0 = black, 1 = white. */
    fun relativeLuminance(c: Rgb): Double {
        val r = channel(c.r / 255.0)
        val g = channel(c.g / 255.0)
        val b = channel(c.b / 255.0)
        return 0.2126 * r + 0.7152 * g + 0.0722 * b
    }

    /** WCAG contrast ratio between two colours - already order-independent. */
    fun contrastRatio(a: Rgb, b: Rgb): Double {
        val la = relativeLuminance(a)
        val lb = relativeLuminance(b)
        val (hi, lo) = if (la >= lb) la to lb else lb to la
        // The 0.05 offsets keep black from dividing by zero. White against black gives 1.05 / 0.05
        // = 21.
        return (hi + 0.05) / (lo + 0.05)
    }

    /** True when dark ink contrasts the background better than paper - i.e.
     *  the background is light. False when the input doesn't parse. */
    fun isInkBetter(colour: String?): Boolean {
        val c = rgb(colour) ?: return false
        // A tie picks ink.
        return contrastRatio(c, ink) >= contrastRatio(c, paper)
    }
}
