package app.zenmerex.android.ui.library

// ── Source filter ─────────────────────────────────────────────────────────────

/** Which slice of the library the list shows. */
sealed interface SourceFilter {
    /**
     * Text shown for the filter. For Source it is the source's name exactly as given.
     */
    val label: String

    /** Everything, mine and others'. */
    data object All : SourceFilter { override val label = "All" }

    /** Only your own workouts. */
    data object Mine : SourceFilter { override val label = "Yours" }

    /** Workouts from one named source. */
    data class Source(val name: String) : SourceFilter { override val label = name }
}
