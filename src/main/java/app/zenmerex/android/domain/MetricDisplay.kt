package app.zenmerex.android.domain

/** The primary live metric (default power); [raw] is its stored form, and [fromRaw] returns
 *  null for an unknown raw value. */
enum class MetricDisplay(val raw: String) {
    Pace("pace"),
    Power("power");

    companion object {
        val default: MetricDisplay = Power
        /**
         * A null or unrecognised raw value gives null, not the default.
         */
        fun fromRaw(raw: String?): MetricDisplay? = entries.firstOrNull { it.raw == raw }
    }
}
