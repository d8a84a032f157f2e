package app.zenmerex.android.domain

/** The benchmark is a time goal entered as text. */
object BenchmarkEntry {

    /** Shortest time goal an edit will store. */
    const val MINIMUM_SECONDS = 300

    /** What one edit of the field means for the stored benchmark. */
    sealed class Edit {
        /** A valid time goal; write it. */
        data class Set(val seconds: Int) : Edit()

        /** Not yet a time goal: leave the stored value alone. */
        data object Ignore : Edit()

        /** The field is empty; forget the benchmark. */
        data object Clear : Edit()
    }

    /** Total seconds parsed from "M:SS" (seconds may be fractional) or a plain number of seconds; null when not a time. */
    fun parse(raw: String): Int? {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return null
        return if (':' in trimmed) {
            val parts = trimmed.split(':')
            if (parts.size != 2) return null
            val m = parts[0].toIntOrNull() ?: return null
            val s = decimal(parts[1]) ?: return null
            if (s < 0 || s >= 60) return null
            // Fractional seconds are truncated and negative totals clamp to 0: "5:30.9" gives 330,
            // "-1:30" gives 0.
            maxOf(0, m * 60 + s.toInt())
        } else {
            val seconds = decimal(trimmed) ?: return null
            if (!seconds.isFinite() || seconds < 0) return null
            seconds.toInt()
        }
    }

    /** Interprets one edit of the raw field text. */
    fun edit(raw: String): Edit {
        val trimmed = raw.trim()
        // Only an empty field clears; unparseable text is ignored, so a half-typed value never
        // wipes the stored goal.
        if (trimmed.isEmpty()) return Edit.Clear
        val seconds = parse(trimmed) ?: return Edit.Ignore
        // Short goals are ignored, not cleared: "2:00" gives 120, below 300.
        return if (seconds >= MINIMUM_SECONDS) Edit.Set(seconds) else Edit.Ignore
    }

    /** A plain number of seconds. Values ending in a float or double suffix (f, F, d, D) are rejected. */
    private fun decimal(s: String): Double? {
        if (s.isEmpty() || s.last() in "fFdD") return null
        return s.toDoubleOrNull()
    }
}
