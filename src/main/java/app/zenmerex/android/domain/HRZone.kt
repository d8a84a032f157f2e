/*
 * Maps zone numbers 1 to 5 to entries; fromRaw returns null otherwise.
 */
package app.zenmerex.android.domain

/** Heart-rate zone (1–5). */
enum class HRZone(val rawValue: Int) {
    Z1(1), Z2(2), Z3(3), Z4(4), Z5(5);

    companion object {
        fun fromRaw(raw: Int): HRZone? = entries.firstOrNull { it.rawValue == raw }
    }
}
