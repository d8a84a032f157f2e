package app.zenmerex.android.app

import app.zenmerex.android.domain.DiagnosticsRedaction
import app.zenmerex.android.persistence.Defaults
import app.zenmerex.android.sync.SyncClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Batches diagnostic log lines: they are redacted per-line, held in a bounded queue,
 * and shipped through the sync client either once enough lines have piled up or after
 * the flush interval has passed.
 */
class DiagnosticsUploader(
    private val defaults: Defaults,
    private val client: SyncClient,
    private val scope: CoroutineScope,
    defaultsOn: Boolean,
    private val flushIntervalMillis: Long = 20_000L,
) {
    enum class Reason(val wire: String) { AUTO("auto"), MANUAL("manual"), FAILURE("failure") }

    data class State(
        val isEnabled: Boolean,
        val queued: Int = 0,
        val sent: Int = 0,
        val lastSentAt: java.time.Instant? = null,
        val lastError: String? = null,
    )

    /** Stable per-install ID sent with every batch. */
    val installId: String = defaults.string(INSTALL_KEY) ?: java.util.UUID.randomUUID().toString().also {
        defaults.setString(INSTALL_KEY, it)
    }

    /**
     * A stored preference overrides defaultsOn.
     */
    private val _state = MutableStateFlow(State(isEnabled = defaults.boolean(ENABLED_KEY) ?: defaultsOn))
    val state: StateFlow<State> = _state.asStateFlow()

    private val lock = Mutex()
    private val pending = DiagnosticsLineQueue(capacity = QUEUE_CAP)
    private var sending = false
    private var flushJob: Job? = null

    fun setEnabled(enabled: Boolean) {
        defaults.setBoolean(ENABLED_KEY, enabled)
        _state.value = _state.value.copy(isEnabled = enabled)
        if (!enabled) scope.launch { lock.withLock { pending.clear() }; _state.value = _state.value.copy(queued = 0) }
    }

    /** Enqueue one log line. */
    fun record(line: String) {
        if (!_state.value.isEnabled) return
        // Redact before queuing so the queue only ever holds the redacted text.
        val redacted = DiagnosticsRedaction.redact(DiagnosticsRedaction.clamp(line))
        scope.launch {
            // Size is read under the same lock as the append, so it includes this line.
            val count = lock.withLock { pending.append(redacted); pending.size }
            _state.value = _state.value.copy(queued = count)
            if (count >= FLUSH_THRESHOLD) flush(Reason.AUTO) else scheduleFlush()
        }
    }

    /** Ship whatever is queued now (no-op when disabled or empty). */
    fun flush(reason: Reason = Reason.AUTO) {
        // The pending timer is cancelled even when disabled, so no delayed send fires afterwards.
        flushJob?.cancel(); flushJob = null
        if (!_state.value.isEnabled) return
        scope.launch { send(reason) }
    }

    private fun scheduleFlush() {
        // An active timer is not restarted, so the interval counts from the first line still
        // waiting.
        if (flushJob?.isActive == true) return
        // Once the delay is over the timer drops its handle, so a flush no longer cancels its upload.
        flushJob = scope.launch { delay(flushIntervalMillis); flushJob = null; send(Reason.AUTO) }
    }

    private suspend fun send(reason: Reason) {
        val slice = lock.withLock {
            // Only one upload runs at a time; a send that finds one in flight returns without
            // uploading, and its lines stay queued for a later flush.
            if (sending) return
            // The flag is set only when a batch is taken, so an empty queue never marks a send as
            // in flight.
            pending.batch(max = 500)?.also { sending = true }
        } ?: return

        val (lines, throughId) = slice
        try {
            client.uploadDiagnostics(installId = installId, reason = reason.wire, lines = lines)
            // Only lines through throughId are acknowledged, so lines appended during the upload
            // stay queued.
            val left = lock.withLock { pending.acknowledge(throughId); pending.size }
            _state.value = _state.value.copy(
                queued = left,
                sent = _state.value.sent + lines.size,
                lastSentAt = java.time.Instant.now(),
                lastError = null,
            )
        } catch (t: Throwable) {
            // Keep the lines queued on failure; best effort.
            _state.value = _state.value.copy(lastError = t.message ?: t::class.simpleName)
        } finally {
            // Runs on failure too, so a failed upload never blocks later sends.
            lock.withLock { sending = false }
        }
    }

    companion object {
        private const val ENABLED_KEY = "diagnostics.enabled"
        private const val INSTALL_KEY = "diagnostics.installId"
        private const val QUEUE_CAP = 2_000
        private const val FLUSH_THRESHOLD = 200
    }
}
