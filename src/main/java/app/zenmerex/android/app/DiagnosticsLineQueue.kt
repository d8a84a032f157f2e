package app.zenmerex.android.app

/**
 * The bounded queue behind [DiagnosticsUploader]: lines are numbered as they arrive, the oldest
 * are dropped past [capacity], and a batch is acknowledged through the number of its last line.
 * Not thread-safe: the uploader holds its lock around every call.
 */
internal class DiagnosticsLineQueue(private val capacity: Int) {
    private val lines = ArrayDeque<Pair<Long, String>>()
    private var nextId = 0L

    val size: Int get() = lines.size

    fun append(line: String) {
        lines.addLast(nextId++ to line)
        while (lines.size > capacity) lines.removeFirst()
    }

    fun clear() = lines.clear()

    /** Up to [max] of the oldest lines and the number of the last one, or null when empty. */
    fun batch(max: Int): Pair<List<String>, Long>? {
        if (lines.isEmpty()) return null
        val slice = lines.take(max)
        return slice.map { it.second } to slice.last().first
    }

    /** Drops every line numbered up to [throughId]. */
    fun acknowledge(throughId: Long) {
        while (lines.isNotEmpty() && lines.first().first <= throughId) lines.removeFirst()
    }
}
