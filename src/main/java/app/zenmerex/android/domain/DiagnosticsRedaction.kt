package app.zenmerex.android.domain

/**
 * Redaction for diagnostics log lines: each line is flattened, capped and
 * run through every rule before it is handed on.
 */
object DiagnosticsRedaction {
    const val MAX_LINES = 500
    const val MAX_LINE_CHARS = 2000
    const val TRUNCATION_SUFFIX = " [truncated]"

    /**
     * Replaces every line whenever any rule failed to compile, so no partly redacted text is
     * emitted.
     */
    const val WITHHELD = "[a redaction rule failed to compile — line withheld]"

    /**
     * Rules run top to bottom, each on the previous rule's output, so later patterns see earlier
     * replacements such as "Bearer [redacted]".
     */
    private val PATTERNS = listOf(
        // bearer header
        """(?i)\bbearer\s+[A-Za-z0-9._~+/=-]+""" to "Bearer [redacted]",
        // token=/secret=/password=/api(-)key=  (`:` or `=`, any spacing)
        """(?i)\b(token|secret|password|api[_-]?key)\b\s*[:=]\s*\S+""" to "$1=[redacted]",
        // "code 123456" / "Code: 1234"
        """(?i)\bcode\b\s*[:=]?\s*\d{4,8}\b""" to "code [redacted]",
        // email addresses — redacted even when the surrounding sentence
        // doesn't match `email=` shaped text
        """[A-Za-z0-9._%+\-\u00C0-\u024F]{1,64}@[A-Za-z0-9.\-\u00C0-\u024F]{1,255}\.[A-Za-z\u00C0-\u024F]{2,24}""" to "[email]",
        // heart rate after a keyword ("hr: 85", "heart rate 140")
        """(?i)(\b(?:heart ?rate|hr|bpm)\b\s*[:=]?\s*)\d{1,3}\b""" to "$1[hr]",
        // heart rate before the unit ("85bpm", "85 bpm")
        """(?i)\b\d{1,3}(\s*bpm\b)""" to "[hr]$1",
    )

    // Each rule constructed separately and mapped, so one failing compile
    // leaves the others intact.
    private val COMPILED: List<Pair<Regex, String>> = PATTERNS.mapNotNull { (pattern, replacement) ->
        runCatching { Regex(pattern) to replacement }.getOrNull()
    }

    /** True when every pattern compiled. */
    val rulesAreSound: Boolean
        get() = COMPILED.size == PATTERNS.size

    /**
     * The outcome depends only on compile state: one failed rule withholds every line, whatever
     * its content.
     */
    fun redact(line: String): String {
        // Fail closed: withhold the contents rather than emit raw values.
        if (!rulesAreSound) return WITHHELD
        var result = line
        for ((regex, replacement) in COMPILED) {
            result = regex.replace(result, replacement)
        }
        return result
    }

    /** Collapse to one line, then hard-cap with the truncation marker. */
    fun clamp(line: String): String {
        // CRLF is replaced first so it becomes one space, not two.
        val flat = line.replace("\r\n", " ").replace("\n", " ").replace("\r", " ")
        // A 2500-char line keeps its first 2000 chars plus " [truncated]", 2012 in all.
        return if (flat.length <= MAX_LINE_CHARS) flat
        else flat.take(MAX_LINE_CHARS) + TRUNCATION_SUFFIX
    }

    /** Keep the **most recent** [MAX_LINES] entries, flatten + redact each. */
    fun clean(lines: List<String>): List<String> =
        lines.takeLast(MAX_LINES).map { redact(clamp(it)) }
}
