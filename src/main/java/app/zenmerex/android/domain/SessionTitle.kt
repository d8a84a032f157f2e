package app.zenmerex.android.domain

object SessionTitle {
    const val freestyle = "Freestyle"
    const val separator = " · "
    const val visibleMinCompletion = 0.15

    /**
     * Completion is a fraction, so 0.87 becomes "87%".
     */
    private fun percent(completion: Double): String = "${Rounding.halfAwayFromZeroToInt(completion * 100)}%"

    /**
     * The display split of a title: main name plus an aligned, cleaned percent
     * string for any partial completions. `completion == null` means no
     * percentages (every piece completed, or none carried a percent).
     */
    data class Parts(
        val name: String,
        val completion: String?,
    )

    /** Structured form of [derive]. */
    fun parts(runs: List<PerformedRun>, fallback: String?): Parts {
        /**
         * Uses the same threshold as derive, so the parts always name the same runs the stored
         * title does.
         */
        val hitRuns = runs.filter { it.completion >= visibleMinCompletion }
        /**
         * With no qualifying run the title is the fallback or "Freestyle". Splitting it lets a
         * fallback that already carries " (N%)" suffixes show its percents separately.
         */
        if (hitRuns.isEmpty()) return splitStored(derive(runs, fallback))
        val name = hitRuns.joinToString(separator = separator) { it.title }
        val incomplete = hitRuns.filter { it.completion < 1.0 }
        /**
         * Every shown run finished, so no percent column.
         */
        if (incomplete.isEmpty()) return Parts(name, null)
        return Parts(name, incomplete.joinToString(separator) { CompletionDisplay.string(it.completion) })
    }

    /** Recover the parts from an already-derived title by splitting on the
     * " (N%)" suffix [derive] appends. */
    private fun splitStored(title: String): Parts {
        val names = mutableListOf<String>()
        val percents = mutableListOf<String>()
        for (piece in title.split(separator)) {
            val split = splitOne(piece)
            if (split == null) {
                names.add(piece)
            } else {
                names.add(split.first)
                // The stored suffix is a whole percent, so it is scaled back to a fraction first:
                // 87 becomes 0.87.
                percents.add(CompletionDisplay.string(split.second.toDouble() / 100.0))
            }
        }
        return Parts(names.joinToString(separator), if (percents.isEmpty()) null else percents.joinToString(separator))
    }

    private fun splitOne(piece: String): Pair<String, Int>? {
        if (!piece.endsWith("%)")) return null
        // Takes the last "(" so a name with its own parentheses keeps them: "Row (x) (87%)" gives
        // "Row (x)" and 87.
        val open = piece.lastIndexOf('(')
        if (open < 0) return null
        val inner = piece.substring(open + 1, piece.length - 1)   // "87%"
        val value = inner.dropLast(1).trim().toIntOrNull() ?: return null
        val name = piece.substring(0, open).trim()
        // A bare "(87%)" has no name, so it stays whole as a name.
        if (name.isEmpty()) return null
        return name to value
    }

    /** Title a session from its runs: names of runs with at least 15%
     * completion, partial ones carrying a " (N%)" suffix. With no such run,
     * [fallback] when nothing was performed at all, otherwise "Freestyle". */
    fun derive(runs: List<PerformedRun>, fallback: String?): String {
        val hitRuns = runs.filter { it.completion >= visibleMinCompletion }
        if (hitRuns.isEmpty()) {
            // The fallback applies only when nothing was performed. Runs that all stayed under 15%
            // give "Freestyle".
            return if (runs.isEmpty() && fallback != null) fallback else freestyle
        }
        return hitRuns.joinToString(separator = separator) { run ->
            if (run.completion < 1.0) "${run.title} (${percent(run.completion)})" else run.title
        }
    }
}
