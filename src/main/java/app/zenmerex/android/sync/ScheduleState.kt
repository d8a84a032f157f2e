package app.zenmerex.android.sync

/** Schedule state: `always | upcoming | open | closed`. */
enum class ScheduleState(val raw: String) {
    /**
     * Keep `raw` values unique, since fromRaw returns the first matching entry.
     */
    Always("always"),
    Upcoming("upcoming"),
    Open("open"),
    Closed("closed");

    companion object {
        /** Lenient decode; falls back to `null` for unknown values. */
        fun fromRaw(raw: String?): ScheduleState? =
            entries.firstOrNull { it.raw == raw }
    }
}
