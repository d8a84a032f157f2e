package app.zenmerex.android.domain

/** Time windows for the power profile, each with a raw key and a display label. */
enum class PowerProfileWindow(
    val raw: String,
    val label: String,
) {
    Sixty("60d", "60 days"),
    Season("season", "This season"),
    All("all", "All time"),
    ;

    companion object {
        /**
         * Null or unknown keys give null; raw keys must stay unique.
         */
        fun fromRaw(raw: String?): PowerProfileWindow? = entries.firstOrNull { it.raw == raw }
    }
}
