package app.zenmerex.android.ui.shared

/** Origin group for the past-result picker. */
enum class PastResultGroup(val raw: String) {
    /**
     * Changing a raw string makes previously stored values parse as New.
     */
    New("new"),
    Imported("imported"),
    Rowed("rowed");

    companion object {
        /** Parses [raw], falling back to [New] when it matches no group. */
        fun fromRaw(raw: String?): PastResultGroup =
            entries.firstOrNull { it.raw == raw } ?: New
    }
}
