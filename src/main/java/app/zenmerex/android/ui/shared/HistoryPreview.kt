package app.zenmerex.android.ui.shared

/// A parsed logbook awaiting import, shared as the row model of the
/// import previews.
data class HistoryPreview(
    val results: List<PastResult> = emptyList(),
    val alreadyImported: Int = 0,
    val unavailableReason: String? = null,
    val suggestedTitle: String? = null,
) {
    /**
     * These getters filter the whole list on every access, so actionTitle walks results once per
     * group it uses.
     */
    val newResults: List<PastResult> get() = results.filter { it.group == PastResultGroup.New }
    val importedResults: List<PastResult> get() = results.filter { it.group == PastResultGroup.Imported }
    val rowedResults: List<PastResult> get() = results.filter { it.group == PastResultGroup.Rowed }

    /// The page's action-button copy for the current selection, given the
    /// caller's action verb ("Import" by default). Whitespace-separated
    /// actions (plural nouns), middot-joined sub-counts, never commas:
    /// 'Create 2 sessions · replace 1'.
    fun actionTitle(picked: Set<Int>, verb: String = "Import"): String {
        // Only New and Imported rows are counted; a picked Rowed id adds nothing. For picked
        // {1,2,3} with two New and one Imported: "Import 2 · replace 1".
        val createNew = newResults.count { it.logbookId in picked }
        val replace = importedResults.count { it.logbookId in picked }
        return when {
            createNew == 0 && replace == 0 -> "Nothing selected"
            replace == 0 -> "$verb $createNew ${if (createNew == 1) "session" else "sessions"}"
            // The replace-only title uses a fixed word, not the verb, and takes no noun.
            createNew == 0 -> "Replace $replace"
            else -> "$verb $createNew · replace $replace"
        }
    }
}
