package app.zenmerex.android.ble

import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * On-device row log. A thread-safe, [StateFlow]-published append log with an optional
 * file mirror; every line can also be forwarded to [sink].
 */
class PM5Log(
    private val file: File? = null,
    buildLabel: String = "?",
) {
    /**
     * Every change publishes a new list, so a snapshot taken from the flow never changes
     * afterwards.
     */
    private val _lines = MutableStateFlow<List<String>>(emptyList())

    /** The published row log. */
    val linesFlow: StateFlow<List<String>> = _lines.asStateFlow()

    /** Optional forwarder: every appended line is also passed here. */
    @Volatile var sink: ((String) -> Unit)? = null

    val lines: List<String> get() = _lines.value

    /** The whole log as a single string. */
    val text: String get() = _lines.value.joinToString("\n")

    /** Just the current launch's entries — everything from the last `=== app launch` marker
     *  onward. */
    val textSinceCurrentLaunch: String
        get() {
            val current = _lines.value
            // The last marker wins, and any line containing the marker text counts as one.
            val marker = current.indexOfLast { it.contains("=== app launch") }
            if (marker < 0) return text
            return current.subList(marker, current.size).joinToString("\n")
        }

    init {
        // Restore the previous session's lines first, capped, and write them back
        // immediately so the launch marker follows them on disk.
        val prior = file?.takeIf { it.exists() }
            ?.runCatching { readText() }?.getOrNull()
            ?.split("\n")?.filter { it.isNotEmpty() }
            .orEmpty()
        // Keeps the newest lines: 2500 restored lines leave the last 2000.
        val capped = if (prior.size > CAP) prior.takeLast(CAP) else prior
        _lines.value = capped
        file?.runCatching {
            parentFile?.mkdirs()
            // Explicit "" when empty, so no blank line is written.
            writeText(if (capped.isEmpty()) "" else capped.joinToString("\n") + "\n")
        }
        // Goes through append so the marker is stamped, capped and written after the rewritten
        // history.
        append("=== app launch — build $buildLabel ===")
    }

    fun append(message: String) {
        val line = "${LocalDateTime.now().format(STAMP)} $message"
        // Capping after the add keeps the size at CAP: 2000 lines plus one drops the oldest. The
        // file is trimmed only by the next launch's restore.
        _lines.update { current ->
            val next = current + line
            if (next.size > CAP) next.takeLast(CAP) else next
        }
        file?.runCatching { appendText(line + "\n") }
        // A throwing sink is swallowed so logging never fails the caller.
        sink?.runCatching { invoke(line) }
    }

    fun clear() {
        _lines.value = emptyList()
        file?.runCatching { writeText("") }
    }

    companion object {
        private const val CAP = 2000
        private val STAMP = DateTimeFormatter.ofPattern("HH:mm:ss.SSS")

        /**
         * Volatile so the unlocked read in shared sees an instance another thread installed.
         */
        @Volatile private var instance: PM5Log? = null

        /** The installed log, or a memory-only fallback created on first use. */
        val shared: PM5Log
            get() = instance ?: synchronized(this) { instance ?: PM5Log().also { instance = it } }

        /**
         * Replaces any fallback; lines already appended to that fallback stay in it.
         */
        fun install(log: PM5Log) {
            synchronized(this) { instance = log }
        }

        /** Global one-line append to [shared]. */
        fun add(message: String) = shared.append(message)
    }
}
