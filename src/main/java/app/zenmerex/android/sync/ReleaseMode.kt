package app.zenmerex.android.sync

/**
 * Release mode, with its raw string value and a display label.
 */
enum class ReleaseMode(val raw: String) {
    Sequence("sequence"),
    Custom("custom");

    val label: String
        get() = when (this) {
            Sequence -> "One at a time"
            Custom -> "Custom dates"
        }

    companion object {
        /**
         * Null or unmatched raw strings give null instead of throwing.
         */
        fun fromRaw(raw: String?): ReleaseMode? = entries.firstOrNull { it.raw == raw }
    }
}
