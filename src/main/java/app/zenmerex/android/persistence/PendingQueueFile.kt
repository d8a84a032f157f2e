package app.zenmerex.android.persistence

import app.zenmerex.android.ble.PM5Log
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import java.io.File

/**
 * The pending-sync queue file, stored as JSON. A corrupt file is MOVED aside, never truncated,
 * so its rows are not lost.
 */
class PendingQueueFile<S, T>(
    val file: File,
    sessionPayload: KSerializer<S>,
    templatePayload: KSerializer<T>,
    private val log: (String) -> Unit = { PM5Log.add(it) }
) {
    private val serializer: KSerializer<PendingQueue<S, T>> =
        PendingQueue.serializer(sessionPayload, templatePayload)

    /** Never throws: a missing or unreadable file is an empty queue; a corrupt one is quarantined. */
    fun load(): PendingQueue<S, T> {
        if (!file.exists()) return PendingQueue()
        // A read failure returns an empty queue but leaves the file in place, unlike a decode
        // failure.
        val text = runCatching { file.readText() }.getOrNull() ?: return PendingQueue()
        return runCatching { json.decodeFromString(serializer, text) }.getOrElse { error ->
            val quarantine = File(file.parentFile, "${file.name}.unreadable-${System.currentTimeMillis() / 1000}")
            file.renameTo(quarantine)
            log("[sync] pending queue unreadable — moved aside as ${quarantine.name} ($error)")
            PendingQueue()
        }
    }

    /** Replaces the queue file via tmp+rename, falling back to a copy when the rename fails. */
    fun save(queue: PendingQueue<S, T>) {
        // Any failure is logged, not thrown; if writing tmp fails, the old file stays untouched.
        runCatching {
            file.parentFile?.mkdirs()
            val tmp = File(file.parentFile, "${file.name}.tmp")
            tmp.writeText(json.encodeToString(serializer, queue))
            // When the rename fails, the content is copied over instead, and that copy is not
            // atomic.
            if (!tmp.renameTo(file)) {
                file.writeText(tmp.readText())
                tmp.delete()
            }
        }.onFailure { log("[sync] could not write ${file.name}: $it") }
    }

    companion object {
        val json = Json {
            // Unknown keys are skipped, so a file with extra fields still loads instead of being
            // quarantined.
            ignoreUnknownKeys = true
            explicitNulls = false
            encodeDefaults = true
        }
    }
}
