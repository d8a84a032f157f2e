package app.zenmerex.android.domain

/**
 * Shared wattage display formatting.
 */
object PowerDisplay {
    /** `"N W"` without a minimum-watts rule or missing-value sentinel. */
    fun string(watts: Int): String = "$watts W"

    /**
     * `"N W"` when [watts] is positive, otherwise the em-dash missing-value
     * sentinel `—`.
     */
    fun stringOrDash(watts: Int): String = if (watts > 0) string(watts) else "—"
}
