package app.zenmerex.android.ui.importing

/** Outcome of reading a set of photos on the server. */
sealed interface PhotoImportOutcome {
    /**
     * Either a parsed program for review, or a message shown to the user.
     */
    data class Parsed(val parsed: ParsedImport) : PhotoImportOutcome
    data class Failed(val message: String) : PhotoImportOutcome
}
